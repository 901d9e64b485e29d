package com.melsanor.dialogs;

import com.melsanor.core.Authorization;
import com.melsanor.core.DMSInfo;
import com.melsanor.core.DocID;
import com.melsanor.core.Property;
import com.melsanor.core.RemoteFile;
import com.melsanor.core.RemoteFileData;
import com.melsanor.gui.CChangeListener;
import com.melsanor.gui.CComponent;
import com.melsanor.gui.CFileChooser;
import com.melsanor.gui.CIcon;
import com.melsanor.gui.CPanel;
import com.melsanor.gui.GUIFactory;
import com.melsanor.gui.IconCache;
import com.melsanor.vuelink.io.Base64;
import com.melsanor.util.Crypto;
import com.melsanor.util.Encrypter;
import com.melsanor.util.Messages;
import com.melsanor.util.Profile;
import com.melsanor.util.Resources;
import com.melsanor.vuebean.VueBean;
import com.melsanor.vueframe.VueFrame;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.StringTokenizer;

/**
 * Holds the provider and DMS caches across dialog showings, so one instance can be reused for
 * several dialogs; clearCache forces both caches to be rebuilt.
 */
public class UniversalFileDialog
{
    /**
     * Property names used inside the Authorization built by parseAuthorization; the password
     * property carries the PK property as its inner property.
     */
    private static final String userIdKey = "Userid";
    private static final String passwordKey = "Password";
    private static final String publicKeyKey = "PK";

    /**
     * Views from the last initProviders call; the create methods look here first and return a
     * matching old view instead of building a new one. Null until the first dialog and after
     * clearCache.
     */
    private RemoteFileSystemView[] providers = null;
    /**
     * Directory the next chooser opens in; it is set from the saved profile path, by
     * resolveStartPath, by the offline and web providers, and by saveLastOpenPath.
     */
    private File lastDirectory = null;
    private VueFrame vueFrame = null;
    /**
     * Window the dialogs are shown over: the top-level frame when constructed with a VueFrame,
     * otherwise the given window.
     */
    private Window owner = null;
    /**
     * DMS list cached by getDMSInfos, with the selected DMS first; createDirectoryListener indexes
     * it by the search browser's sub-view number, which relies on both using this same order.
     */
    private DMSInfo[] dmsInfos = null;

    /**
     * A VueFrame owner is kept for bean access while dialogs are parented to its top-level frame;
     * other owners are used as given and resolved to a frame later by getVueFrame.
     */
    public UniversalFileDialog(Window owner)
    {
        if (owner instanceof VueFrame)
        {
            vueFrame = (VueFrame)owner;
            this.owner = vueFrame.getTopLevelParentFrame();
        }
        else
            this.owner = owner;
    }

    /**
     * Resolves the frame lazily: a VueFrame owner is used directly, and a VueDialog owner yields
     * its frame. Any other owner throws IllegalArgumentException, so every method that reaches the
     * active bean fails this way for such an owner.
     */
    public VueFrame getVueFrame()
    {
        if (vueFrame == null)
        {
            if (owner instanceof VueFrame)
                vueFrame = (VueFrame)owner;
            else if (owner instanceof VueDialog)
                vueFrame = ((VueDialog)owner).getFrame();
            else
                throw new IllegalArgumentException("Invalid dialog owner");
        }
        return vueFrame;
    }

    private VueBean getActiveBean()
    {
        return this.getVueFrame().getActiveVueBean();
    }

    private RemoteFileSystemView[] getProviders()
    {
        return providers;
    }

    /**
     * Drops both caches so the next dialog re-reads the DMS list from the server and builds fresh
     * views, which also makes resolveStartPath run again for the new DMS view.
     */
    public void clearCache()
    {
        providers = null;
        dmsInfos = null;
    }

    private void setLastDirectory(File lastDirectory)
    {
        this.lastDirectory = lastDirectory;
    }

    private File getLastDirectory()
    {
        return lastDirectory;
    }

    /**
     * Fetches the server's DMS list once and caches it, moving the DMS selected in the active bean
     * to the front.
     */
    private DMSInfo[] getDMSInfos()
    {
        if (dmsInfos == null)
        {
            DMSInfo[] dmsInfos = getActiveBean().getServerControl().getAvailableDMSList();
            DMSInfo selected = getActiveBean().getDMSInfo();
            if (selected != null)
            {
                // The currently selected DMS always comes first
                List localDMSInfos = new ArrayList();
                localDMSInfos.add(selected);
                String selectedUrl = selected.getUrl();
                for (int i = 0; dmsInfos != null && i < dmsInfos.length; i++)
                {
                    DMSInfo thisInfo = dmsInfos[i];
                    // Entries with the selected DMS's URL, compared ignoring case, are dropped so
                    // it appears only once, and null entries are skipped; for example the server
                    // list [B, A, C] with A selected becomes [A, B, C].
                    if (thisInfo != null && !selectedUrl.equalsIgnoreCase(thisInfo.getUrl()))
                        localDMSInfos.add(thisInfo);
                }
                dmsInfos = (DMSInfo[])localDMSInfos.toArray(new DMSInfo[localDMSInfos.size()]);
            }
            DMSInfo[] testInfos = dmsInfos;
            // A missing list is cached as an empty array, so the server is asked only once until
            // clearCache. When no DMS is selected, the server's list is kept unchanged, null
            // entries included.
            this.dmsInfos = (testInfos != null) ? testInfos : new DMSInfo[0];
        }
        return dmsInfos;
    }

    /**
     * Rebuilds the provider array in the fixed order DMS, DMS search, offline, web, leaving out
     * any creator that returns null. The saved path is passed to each creator so the one that
     * recognises it can set lastDirectory.
     */
    private void initProviders()
    {
        String lastOpenPath = getActiveBean().getProfile().getString("Options", "LASTOPENSERVERPATH", null);
        List viewList = new ArrayList();

        DMSFileSystemView dmsFsv = createDMSProvider(lastOpenPath);
        if (dmsFsv != null)
            viewList.add(dmsFsv);

        DmsSearchBrowser dmsSearchFsv = createSearchProvider(lastOpenPath);
        if (dmsSearchFsv != null)
            viewList.add(dmsSearchFsv);

        OfflineFileSystem ofsv = createOfflineProvider(lastOpenPath);
        if (ofsv != null)
            viewList.add(ofsv);

        URLFileSystemView ufsv = createWWWProvider(lastOpenPath);
        if (ufsv != null)
            viewList.add(ufsv);

        this.providers = (RemoteFileSystemView[])viewList.toArray(new RemoteFileSystemView[viewList.size()]);

        // Only when no earlier step set a directory does the raw saved path become a plain File.
        if (getLastDirectory() == null && lastOpenPath != null)
            setLastDirectory(new File(lastOpenPath));
    }

    /**
     * False only when a server control exists and reports a direct connection, in which case DMS
     * and search views are skipped. The offline view requires the opposite, so it never shares a
     * provider list with the DMS views.
     */
    private boolean supportsServerBrowsing()
    {
        if (getActiveBean().getServerControl() != null &&
            getActiveBean().getServerControl().isDirectConnection())
        {
            return false;
        }
        return true;
    }

    /**
     * Returns the earlier DMS view if one exists; otherwise builds one sub-view per DMS and starts
     * on the DMS and folder named by the saved path.
     */
    private DMSFileSystemView createDMSProvider(String lastOpenPath)
    {
        if (!supportsServerBrowsing())
            return null;

        RemoteFileSystemView[] oldViews = getProviders();
        if (oldViews != null)
        {
            for (int i = 0; i < oldViews.length; i++)
            {
                RemoteFileSystemView oldView = oldViews[i];
                // Search browsers are excluded here because createSearchProvider looks those up
                // separately.
                if (oldView instanceof DMSFileSystemView && !(oldView instanceof DmsSearchBrowser))
                    return (DMSFileSystemView)oldView;
            }
        }

        System.currentTimeMillis();
        // Before each query the DocID receives the original URL resolved for its DMS, then the
        // controller is asked for that single property; a null or empty answer yields null.
        DMSFileSystemView.PropertyFetcher pf = new DMSFileSystemView.PropertyFetcher()
        {
            @Override
            public Property fetchProperty(DocID dmsDocID, Property property) throws Exception
            {
                dmsDocID.setOriginalUrl(resolveOriginalUrl(dmsDocID.getDMSInfo()));
                Property[] ps = new Property[] {property};

                ps = getActiveBean().getController().getDocProperties(dmsDocID, ps);
                if (ps != null && ps.length > 0)
                    return ps[0];
                return null;
            }
        };

        DMSFileSystemView fsv = null;
        DMSInfo[] dmsInfos = this.getDMSInfos();
        // With no DMS available no view is built and null is returned, which initProviders leaves
        // out of the list.
        if (dmsInfos != null && dmsInfos.length > 0)
        {
            Object[] items = loadChooserStrings("FILE_SYSTEM_VIEW_DMS");
            String dmsRootDisplay = (String)items[0];
            CIcon dmsRootIcon = (CIcon)items[1];

            List dmsex = new ArrayList();
            RemoteFileData dmsd = null;
            // One single-root RemoteFileData per DMS, in getDMSInfos order, so sub-view index i
            // stands for dmsInfos[i].
            for (int i = 0; i < dmsInfos.length; i++)
            {
                RemoteFileData files = new RemoteFileData();
                files.setRemoteFiles(new RemoteFile[] {RemoteFile.getDMSRoot(dmsInfos[i], "")});

                RemoteFile rf = RemoteFile.getDMSRoot(dmsInfos[i], "");
                String displayName = getDMSDisplayName(dmsInfos[i]);
                // Falls back to the chooser resource name when getDMSDisplayName gives null or
                // empty, which happens for a null entry.
                if (displayName == null || displayName.length() == 0)
                    displayName = dmsRootDisplay;
                rf.setDisplayName(displayName);
                files.setRemoteFiles(new RemoteFile[] { rf });
                files.setRootLoaded(true);

                dmsex.add(files);
            }

            RemoteFileData[] remoteFiles = new RemoteFileData[dmsex.size()];
            dmsex.toArray(remoteFiles);
            int activeIndex = 0;
            Property tempPoperty = null;

            // A null start path, meaning the saved DMS was not found, keeps the first DMS active
            // with no GUI property; resolveStartPath may also set lastDirectory as a side effect.
            Object[] startPath = resolveStartPath(lastOpenPath, remoteFiles);
            if (startPath != null)
            {
                activeIndex = ((Integer)startPath[0]).intValue();
                tempPoperty = (Property)startPath[1];
            }
            dmsd = remoteFiles[activeIndex];

            fsv = new DMSFileSystemView(remoteFiles, dmsd, pf);
            fsv.setFileChooserShortcutIcon(dmsRootIcon);
            fsv.setActiveSubView(activeIndex);
            fsv.setGuiProperty(tempPoperty);
        }

        return fsv;
    }

    /**
     * Compares URLs exactly, unlike the case-insensitive match in getDMSInfos; it is false when
     * there is no active bean or no selected DMS.
     */
    private boolean isCurrentDMS(DMSInfo dmsInfo)
    {
        if (getActiveBean() != null && getActiveBean().getDMSInfo() != null)
        {
            String selectedUrl = getActiveBean().getDMSInfo().getUrl();
            return selectedUrl.equals(dmsInfo.getUrl());
        }
        return false;
    }

    /**
     * Prefers the DMS's own name. Only for the currently selected DMS does an empty name trigger a
     * server query for the GUI/DMS property, and a failed query simply falls through to the dialog
     * resource "DMS".
     */
    private String getDMSDisplayName(DMSInfo dmsInfo)
    {
        String displayName = null;
        if (dmsInfo != null)
        {
            displayName = dmsInfo.getName();
            if (isCurrentDMS(dmsInfo) && (displayName == null || displayName.length() == 0))
                try
                {
                    PropertyLoader loader = this.createPropertyLoader(dmsInfo);
                    Property property = loader.loadProperty(new Property("GUI", "DMS"));
                    if (property != null && property.getValue() != null)
                        displayName = property.getValue().trim();
                }
                catch (Exception e)
                {
                }
            if (displayName == null || displayName.length() == 0)
                displayName = Resources.loadDialogString("DMS");
        }
        return displayName;
    }

    // Reloads the folders along the last opened DMS path and returns the
    // index of its DMS together with the browse property.
    private Object[] resolveStartPath(String lastPath, RemoteFileData[] dmsFiles)
    {
        int activeIndex = 0;
        Property guiProperty = null;
        // Saved paths are "DMS:" followed by the DMS URL and then folder ids. StringTokenizer
        // treats ";!;" as the character set ';' and '!', so for "DMS:u;!;a;!;b" the tokens are u,
        // a and b, and depth is 2, the number of folder levels below the root.
        if (lastPath != null && lastPath.startsWith("DMS:"))
        {
            String rawPath = lastPath.substring("DMS:".length());
            StringTokenizer tokens = new StringTokenizer(rawPath, ";!;");
            int depth = tokens.countTokens() - 1;
            // A path naming only the DMS (depth 0) returns index 0 with no GUI property.
            if (depth > 0)
            {
                String dmsUrl = tokens.nextToken();
                RemoteFile currentLocation = null;
                // If no listed DMS has the saved URL, null is returned and the caller keeps its
                // defaults.
                for (int i=0; i < dmsFiles.length; i++)
                {
                    RemoteFile rootFile = dmsFiles[i].getRemoteFiles()[0];
                    if (dmsUrl.equals(rootFile.getDocID().getDMSInfo().getUrl()))
                    {
                        currentLocation = rootFile;
                        activeIndex = i;
                        break;
                    }
                }
                if (currentLocation == null)
                    return null;
                DMSInfo dmsInfo = currentLocation.getDocID().getDMSInfo();
                String originalUrl = resolveOriginalUrl(dmsInfo);
                // Level 0 is the DMS root with a null doc id; level i uses the i-th folder token,
                // both for the DocID and as the value of the CSI_ListItems query property.
                DocID[] dmsDocs = new DocID[depth + 1];
                Property[] properties = new Property[depth + 1];
                dmsDocs[0] = new DocID(originalUrl, dmsInfo, null);
                properties[0] = new Property("CSI_ListItems", (String)null, null);
                for (int i = 1; i <= depth && tokens.hasMoreTokens(); i++)
                {
                    String dmsToken = tokens.nextToken();
                    dmsDocs[i] = new DocID(originalUrl, dmsInfo, dmsToken);
                    properties[i] = new Property("CSI_ListItems", dmsToken, null);
                }

                // The browse property is fetched once from the root and passed to every
                // populateFiles call. It is also returned, to become the view's GUI property.
                Property browseProperty = new Property("GUI", "Browse");
                guiProperty = getActiveBean().getController().getDocProperties(dmsDocs[0],
                        new Property[] {browseProperty})[0];
                Property[] resolvedConstraints = new Property[properties.length];

                if (resolvedConstraints != null)
                {
                    RemoteFile parent = currentLocation;
                    // Walks down one level per step: it lists the current parent's items through
                    // the server, then picks the child whose DMS doc id equals the next token.
                    // When no child matches, parent stays the same and the next level is loaded
                    // into it again. The final parent becomes lastDirectory.
                    for (int i= 0 ; i < resolvedConstraints.length; i++)
                    {
                        resolvedConstraints[i] = getActiveBean().getController().getDocProperties(
                                                    dmsDocs[i], new Property[] {properties[i]})[0];

                        DMSFileSystemView.populateFiles(parent, resolvedConstraints[i], guiProperty);

                        // The last level is only populated, since there is no further token to
                        // descend to.
                        if (i < resolvedConstraints.length - 1)
                        {
                            File[] children = parent.listFiles();
                            for (int k = 0; children != null && k < children.length; k++)
                            {
                                if (children[k] instanceof RemoteFile)
                                {
                                    if (((RemoteFile)children[k]).getDocID().getDMSDocID().equals(
                                            properties[i+1].getValue()))
                                    {
                                        parent = (RemoteFile)children[k];
                                        break;
                                    }
                                }
                            }
                        }
                    }
                    setLastDirectory(parent);
                }
            }
        }
        return new Object[] {new Integer(activeIndex), guiProperty};
    }

    /**
     * Reuses an earlier search browser, or builds one sub-view per DMS as createDMSProvider does.
     * Each root is the "search" root with an empty content list, labelled with the search text
     * followed by the DMS name, and the first DMS is the active sub-view.
     */
    private DmsSearchBrowser createSearchProvider(String lastOpenPath)
    {
        if (!supportsServerBrowsing())
            return null;

        RemoteFileSystemView[] oldViews = getProviders();
        if (oldViews != null)
        {
            for (int i= 0; i < oldViews.length; i++)
                if (oldViews[i] instanceof DmsSearchBrowser)
                    return (DmsSearchBrowser)oldViews[i];
        }

        System.currentTimeMillis();
        DMSFileSystemView.PropertyFetcher pf = new DMSFileSystemView.PropertyFetcher()
        {
            public Property fetchProperty(DocID dmsDocID, Property property) throws Exception
            {
                dmsDocID.setOriginalUrl(resolveOriginalUrl(dmsDocID.getDMSInfo()));
                Property[] fetchedProperty = getActiveBean().getController().getDocProperties(dmsDocID,
                                            new Property[] {property});
                if (fetchedProperty != null && fetchedProperty.length > 0)
                    return fetchedProperty[0];
                return null;
            }
        };

        DmsSearchBrowser dmsSearch = null;
        DMSInfo[] dmsInfos = this.getDMSInfos();
        if (dmsInfos != null && dmsInfos.length > 0)
        {
            // Only the display name comes from the DMS entry's resource; the icon used is the
            // search icon.
            String dmsRootDisplay = (String)loadChooserStrings("FILE_SYSTEM_VIEW_DMS")[0];
            Object[] items = loadChooserStrings("FILE_SYSTEM_VIEW_DMS_SEARCH");
            String dmsSearchDisplay = (String)items[0];
            CIcon dmsSearchIcon = (CIcon)items[1];

            List dmsex = new ArrayList();
            RemoteFileData dmsd = null;
            for (int i = 0; i < dmsInfos.length; i++)
            {
                RemoteFileData files = new RemoteFileData();

                RemoteFile rf = RemoteFile.getDMSRoot(dmsInfos[i], "search");
                String displayName = getDMSDisplayName(dmsInfos[i]);
                if (displayName == null || displayName.length() == 0)
                    displayName = dmsRootDisplay;
                rf.setDisplayName(dmsSearchDisplay + " " + displayName);

                rf.setContents(new RemoteFile[0]);
                files.setRemoteFiles(new RemoteFile[] { rf });
                files.setRootLoaded(true);

                dmsex.add(files);
            }

            RemoteFileData[] remoteFiles = new RemoteFileData[dmsex.size()];
            dmsex.toArray(remoteFiles);
            int activeIndex = 0;
            dmsd = remoteFiles[activeIndex];

            dmsSearch = new DmsSearchBrowser(remoteFiles, dmsd, pf);
            dmsSearch.setFileChooserShortcutIcon(dmsSearchIcon);
            dmsSearch.setActiveSubView(activeIndex);
        }
        return dmsSearch;
    }

    /**
     * Builds the offline view around a single offline root, then discards it unless it holds at
     * least one document and the server connection is direct.
     */
    private OfflineFileSystem createOfflineProvider(String lastOpenPath)
    {
        System.currentTimeMillis();

        Object[] items = loadChooserStrings("FILE_SYSTEM_VIEW_OFFLINE");
        String offlineRootName = (String) items[0];
        CIcon shortcutIcon = (CIcon) items[1];

        RemoteFile root = RemoteFile.getOfflineRoot();
        root.setDisplayName(offlineRootName);

        RemoteFileData dmsd = new RemoteFileData();
        dmsd.setRemoteFiles(new RemoteFile[] { root });
        dmsd.setRootLoaded(true);

        OfflineFileSystem fsv = new OfflineFileSystem(dmsd);
        fsv.setFileChooserShortcutIcon(shortcutIcon);

        DocID[] docids = fsv.getDocIds();
        if (docids == null || docids.length == 0 ||
            !getActiveBean().getServerControl().isDirectConnection())
        {
            fsv = null;
            root = null;
        }

        if (lastOpenPath != null && lastOpenPath.startsWith("Offline"))
            setLastDirectory(root);
        return fsv;
    }

    /**
     * Always returns a view, whatever the connection. A saved path under the web root, that is the
     * root path followed by "/", opens the chooser at the web root itself rather than at the saved
     * folder.
     */
    private URLFileSystemView createWWWProvider(String lastOpenPath)
    {
        System.currentTimeMillis();
        Object[] items = loadChooserStrings("FILE_SYSTEM_VIEW_URL");
        String wwwRootName = (String)items[0];
        CIcon shortcutIcon = (CIcon)items[1];

        RemoteFile root = RemoteFile.getWWWRoot();
        root.setDisplayName(wwwRootName);

        RemoteFileData dmsd = new RemoteFileData();
        dmsd.setRemoteFiles(new RemoteFile[] { root });
        dmsd.setRootLoaded(true);

        URLFileSystemView ufsv = new URLFileSystemView(dmsd);
        ufsv.setFileChooserShortcutIcon(shortcutIcon);

        if (lastOpenPath != null &&
            lastOpenPath.startsWith(RemoteFile.getWWWRoot().getPath() + "/"))
        {
            setLastDirectory(root);
        }
        return ufsv;
    }

    // Shows the search panel as accessory while the DMS search root is the current directory
    private PropertyChangeListener createDirectoryListener(final CFileChooser chooser)
    {
        // Takes the last search browser in the provider list; when there is none, no listener is
        // returned and the dialog methods add nothing.
        RemoteFileSystemView[] oldViews = getProviders();
        DmsSearchBrowser dsb = null;
        if (oldViews != null)
        {
            for (int i= 0; i < oldViews.length; i++)
            {
                RemoteFileSystemView oldView = oldViews[i];
                if (oldView instanceof DmsSearchBrowser)
                    dsb = (DmsSearchBrowser)oldView;
            }
        }
        if (dsb != null)
        {
            final DmsSearchBrowser browser = dsb;
            final DMSInfo[] dmsInfos = this.getDMSInfos();
            return new PropertyChangeListener()
            {
                // Sub-view whose search accessory is currently shown, or -1 for none, so that
                // re-entering the same root does not rebuild the panel.
                private int activeIndex = -1;

                public void propertyChange(PropertyChangeEvent evt)
                {
                    if ("directoryChanged".equalsIgnoreCase(evt.getPropertyName()))
                    {
                        // An identity test: only the browser's root object itself counts, not its
                        // children.
                        if (chooser.getCurrentDirectory() == browser.getRootFile())
                        {
                            int selected = browser.getActiveSubView();
                            if (selected != activeIndex)
                            {
                                // Multi-select browsers get a DmsSearchPanel accessory for the
                                // matching DMS, and revalidating makes the chooser lay out again.
                                // dmsInfos[selected] relies on the sub-views having been built in
                                // getDMSInfos order. Other browsers are given the frame through
                                // setFileSystem instead.
                                if (browser.isMultiSelect())
                                {
                                    CComponent accessory = createAccessoryComponent(dmsInfos[selected], chooser, browser);
                                    chooser.setAccessory(accessory);
                                    ((Component)chooser).invalidate();
                                    ((Component)chooser).validate();
                                }
                                else
                                {
                                    browser.setFileSystem(getVueFrame());
                                }
                                activeIndex = selected;
                            }
                        }
                        else if (!browser.isFileSystem(chooser.getCurrentDirectory()))
                        {
                            // Leaving the browser's file system entirely removes the accessory and
                            // resets the index, so a later return rebuilds it; moving within the
                            // file system keeps the panel.
                            chooser.setAccessory(null);
                            ((Component)chooser).invalidate();
                            ((Component)chooser).validate();
                            activeIndex = -1;
                        }
                    }
                }
            };
        }
        return null;
    }

    /**
     * Must run after the chooser exists and before it is shown. Each view is bound to the chooser,
     * and every DMSFileSystemView gets its column mode from OPTIONS/DMSBrowseUIColumns, or -1 when
     * that is unset.
     */
    private void applyProviders(CFileChooser fileChooser)
    {
        RemoteFileSystemView[] views = getProviders();
        if (views != null)
        {
            for (int i=0; i < views.length; i++)
            {
                RemoteFileSystemView view = views[i];
                view.setFileChooser(fileChooser);
                if (view instanceof DMSFileSystemView)
                {
                    int viewColumns =
                        getActiveBean().getProfile().getInteger("OPTIONS", "DMSBrowseUIColumns", -1);
                    ((DMSFileSystemView)view).setViewMode(viewColumns);
                }
            }
        }
    }

    /**
     * Order matters here: initProviders fills providers and may set lastDirectory, and the chooser
     * is created from both.
     */
    public DocID openDocument()
    {
        initProviders();

        CFileChooser fileChooser = GUIFactory.createFileChooser(getLastDirectory(), getProviders());
        applyProviders(fileChooser);

        PropertyChangeListener dirChangeListener = createDirectoryListener(fileChooser);
        if (dirChangeListener != null)
            ((Component)fileChooser).addPropertyChangeListener(dirChangeListener);

        // Layout settings are restored from OPTIONS/UFCSettings and written back after the dialog
        // closes, whether or not it was approved.
        String fcdProperties =
            getActiveBean().getProfile().getString("OPTIONS", "UFCSettings", null);
        fileChooser.setDialogSettings(fcdProperties);

        fileChooser.setAutoCompleteEnabled(
            getActiveBean().getProfile().getBoolean("OPTIONS", "EnableUFCAutoComplete", true));

        String title = Resources.getText(Resources.loadDialogString("FILE_OPEN"));
        int ret = fileChooser.showOpenDialog(owner, title);

        fcdProperties = fileChooser.getDialogSettings();
        getActiveBean().getProfile().addString("OPTIONS", "UFCSettings", fcdProperties);

        // A return of 0 is treated as approval, and only then is the last path saved and the
        // selection converted; any other result gives null.
        if (ret == 0)
        {
            saveLastOpenPath(fileChooser);
            DocID result = getSelectedDocID(fileChooser);
            return result;
        }
        return null;
    }

    /**
     * Same flow as openDocument with multi-selection enabled. It returns null on cancel or when
     * nothing was selected, and one DocID per selected file otherwise.
     */
    public DocID[] openDocuments()
    {
        initProviders();

        CFileChooser fileChooser = GUIFactory.createFileChooser(getLastDirectory(), getProviders());
        applyProviders(fileChooser);

        fileChooser.setMultiSelectionEnabled(true);

        PropertyChangeListener dirChangeListener = createDirectoryListener(fileChooser);
        if (dirChangeListener != null)
            ((Component)fileChooser).addPropertyChangeListener(dirChangeListener);

        String fcdProperties =
            getActiveBean().getProfile().getString("OPTIONS", "UFCSettings", null);
        fileChooser.setDialogSettings(fcdProperties);

        fileChooser.setAutoCompleteEnabled(
            getActiveBean().getProfile().getBoolean(
                "OPTIONS", "EnableUFCAutoComplete", true));

        String title = Resources.getText(Resources.loadDialogString("FILE_OPEN"));
        int ret = fileChooser.showOpenDialog(owner, title);

        fcdProperties = fileChooser.getDialogSettings();
        getActiveBean().getProfile().addString("OPTIONS", "UFCSettings", fcdProperties);

        if (ret == 0)
        {
            saveLastOpenPath(fileChooser);
            DocID[] result = getSelectedDocIDs(fileChooser);
            return result;
        }
        return null;
    }

    /**
     * Shows a chooser that reports each selection change to the callback instead of returning a
     * result; its settings use the separate OPTIONS/BrowseSettings key.
     */
    public void showBrowseDialog(final CChangeListener callback)
    {
        initProviders();

        final CFileChooser fileChooser = GUIFactory.createFileChooser(getLastDirectory(), getProviders());
        applyProviders(fileChooser);

        PropertyChangeListener dirChangeListener = createDirectoryListener(fileChooser);
        if (dirChangeListener != null)
            ((Component)fileChooser).addPropertyChangeListener(dirChangeListener);

        String fcdProperties = getActiveBean().getProfile().getString("OPTIONS", "BrowseSettings", null);
        fileChooser.setDialogSettings(fcdProperties);

        fileChooser.setAutoCompleteEnabled(
            getActiveBean().getProfile().getBoolean("OPTIONS", "EnableUFCAutoComplete", true));

        ((Component)fileChooser).addPropertyChangeListener(new PropertyChangeListener()
        {
            public void propertyChange(PropertyChangeEvent evt)
            {
                // Each selected-file change fires the callback with the chooser as event source,
                // so the callback reads the selection itself, for example through
                // getSelectedDocID.
                if ("SelectedFileChangedProperty".equalsIgnoreCase(evt.getPropertyName()))
                {
                    callback.stateChanged(new EventObject(fileChooser));
                }
            }
        });

        fileChooser.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                // Both approve and cancel store the last path and the settings; saveLastOpenPath
                // writes nothing when no file is selected.
                if ("ApproveSelection".equalsIgnoreCase(e.getActionCommand()) ||
                    "CancelSelection".equalsIgnoreCase(e.getActionCommand()))
                {
                    saveLastOpenPath(fileChooser);
                    getActiveBean().getProfile().addString("OPTIONS", "BrowseSettings",
                                                           fileChooser.getDialogSettings());
                }
            }
        });

        String title = Resources.getText(Resources.loadDialogString("FILE_BROWSE"));
        String buttonLabel = Resources.getText(Resources.loadDialogString("OK"));
        fileChooser.showCustomDialog(owner, title, buttonLabel, false);
    }

    /**
     * Records the parent of the selected file, not the current directory. It is stored in
     * lastDirectory and also, after normalizePath, under Options/LASTOPENSERVERPATH for
     * initProviders to read next time. Nothing is saved without both a current directory and a
     * selection.
     */
    private void saveLastOpenPath(CFileChooser fileChooser)
    {
        File result = fileChooser.getSelectedFile();
        File current = fileChooser.getCurrentDirectory();
        String currentPath = current != null ? current.getPath() : null;

        if (currentPath != null && result != null)
        {
            File parent = result.getParentFile();
            setLastDirectory(parent);
            String parentPath = parent != null ? parent.getPath() : result.getParent();

            parentPath = normalizePath(parentPath);
            getActiveBean().getProfile().addString("Options", "LASTOPENSERVERPATH", parentPath);
        }
    }

    /**
     * Null when nothing is selected.
     */
    public DocID getSelectedDocID(CFileChooser fileChooser)
    {
        File result = fileChooser.getSelectedFile();
        return toDocID(result);
    }

    public DocID[] getSelectedDocIDs(CFileChooser fileChooser)
    {
        File[] results = fileChooser.getSelectedFiles();
        if (results == null || results.length == 0)
            return null;

        int len = results.length;
        DocID[] dids = new DocID[len];
        for (int i=0; i < len; i++)
            dids[i] = toDocID(results[i]);

        return dids;
    }

    /**
     * Converts one chosen file to a DocID; a null file gives null.
     */
    private DocID toDocID(File result)
    {
        if (result == null)
            return null;

        String docPath = result.getPath();
        Authorization docAuth = null;
        if (isRemoteUrl(result.getPath()))
        {
            // Move any user and password out of the URL into an authorization
            String tempPath = stripLeadingSegment(result.getPath());
            docAuth = parseAuthorization(tempPath);
            String sansPassword = stripAuthorization(tempPath);
            String segment = getLeadingSegment(result.getPath());
            if (segment != null)
                sansPassword = segment + sansPassword;
            docPath = sansPassword;
        }

        DocID docID = null;
        if (result instanceof RemoteFile && !result.isDirectory())
        {
            // Relies on the parent of a remote file being a RemoteFile itself.
            if (((RemoteFile)result.getParentFile()).isOffline())
            {
                docID = ((RemoteFile)result).getDocID();
                docID.setOfflineFile(true);
            }
            else if (docPath.startsWith(RemoteFile.getWWWRoot().getPath() + "/"))
            {
                // A web file keeps only the part after the web root and "/", which new
                // DocID(docPath) below turns into an ID.
                docPath = docPath.substring(RemoteFile.getWWWRoot().getPath().length() + 1);
            }
            else if (!docPath.startsWith("server://"))
            {
                docID = ((RemoteFile)result).getDocID();
                docID.setOriginalUrl(resolveOriginalUrl(docID.getDMSInfo()));
                docID.setDocName(((RemoteFile)result).getDisplayName());
            }
        }
        else if (docID == null)
            docPath = "upload://" + docPath;

        if (docID == null)
            docID = new DocID(docPath);

        // The authorization is registered with the server control for this DocID; a failure is
        // reported, but the DocID is still returned.
        if (docAuth != null)
        {
            try
            {
                getVueFrame().getServerControl().setAuthorization(docID, docAuth);
            }
            catch (Exception e)
            {
                Messages.error("Unable to set Authorization for URL.", e);
            }
        }

        return docID;
    }

    /**
     * Reads user and password from the URL authority and returns them as an Authorization. The
     * password is encrypted with the Encrypter's public key and Base64 encoded, and the second
     * encryption output goes, Base64 encoded, into the inner PK property. Returns null when the
     * URL has no credentials, or after logging when any step fails.
     */
    public static Authorization parseAuthorization(String urlstr)
    {
        Authorization docAuth = null;
        String userName = null;
        try
        {
            URL url = new URL(urlstr);
            String authority = url.getAuthority();

            int atIndex = authority.indexOf("@");
            // Credentials need an '@' after the first character and a ':' before it.
            // "bob:pw@host:21" gives colon 3 and '@' 6, so user "bob" and password "pw";
            // "bob@host:21" has its first colon after the '@' and yields no Authorization.
            if (atIndex > 0)
            {
                int colonIndex = authority.indexOf(":");
                if (colonIndex > 0 && colonIndex < atIndex)
                {
                    userName = authority.substring(0, colonIndex);
                    String passwd = authority.substring(colonIndex + 1, atIndex);
                    byte[] publicKey = null;
                    publicKey = Encrypter.getEncrypter().getPublicKey();
                    if (publicKey == null)
                        throw new Exception("Invalid encryption key");
                    byte[][] encrMsg = Encrypter.getEncrypter().encrypt(passwd.getBytes(), publicKey);
                    String password = Base64.encode(encrMsg[0], -1);
                    Crypto.obliterate(encrMsg[0]);
                    Property pkProperty = new Property(publicKeyKey, Base64.encode(encrMsg[1], -1));
                    Property[] innerProps = { pkProperty };
                    Property[] props = { new Property(userIdKey, userName),
                        new Property(passwordKey, password, innerProps) };
                    docAuth = new Authorization((String)null, props);
                }
            }
        }
        catch (Exception mue)
        {
            Messages.error("Unable to extract authorization info from URL.", mue);
        }

        return docAuth;
    }

    private static String normalizePath(String rawPath)
    {
        String relativePath = null;
        if (isRemoteUrl(rawPath))
        {
            String segment = getLeadingSegment(rawPath);
            String sansPassword = stripLeadingSegment(rawPath);
            sansPassword = stripAuthorization(sansPassword);
            if (segment != null)
                sansPassword = segment + sansPassword;
            relativePath = sansPassword;
        }
        else
            relativePath = rawPath;
        return relativePath;
    }

    /**
     * On parse failure the input comes back unchanged. The host and the port are taken from the
     * URL separately.
     */
    public static String stripAuthorization(String urlstr)
    {
        String stripped = urlstr;
        try
        {
            URL url = new URL(urlstr);
            String authority = url.getAuthority();

            int atIndex = authority.indexOf("@");
            if (atIndex > 0)
            {
                String host = url.getHost();
                stripped = new URL(url.getProtocol(), host, url.getPort(), url.getFile())
                               .toString();
            }
        }
        catch (Exception mue)
        {
            Messages.error("Unable to strip authorization info from URL.", mue);
        }

        return stripped;
    }

    /**
     * Matches the schemes anywhere in the string, ignoring case, so paths with a leading segment
     * in front of the URL also count.
     */
    public static boolean isRemoteUrl(String urlstr)
    {
        return (urlstr != null && (urlstr.toLowerCase().indexOf("ftp://") >= 0 || urlstr.toLowerCase().indexOf("http://") >= 0 || urlstr.toLowerCase().indexOf("https://") >= 0));
    }

    private static String stripLeadingSegment(String urlstr)
    {
        String result = urlstr;
        int ix = result.indexOf('/');
        int cx = result.indexOf(':');
        if (ix > 0 && (cx < 0 || cx > ix))
            result = result.substring(ix + 1);
        return result;
    }

    /**
     * Returns the part that stripLeadingSegment removes, slash included, or null when there is
     * none; the two methods are used together to split a path and rejoin it.
     */
    private static String getLeadingSegment(String urlstr)
    {
        String result = urlstr;
        int ix = result.indexOf('/');
        int cx = result.indexOf(':');
        String doubleSlash = null;
        if (ix > 0 && (cx < 0 || cx > ix))
            doubleSlash = result.substring(0, ix + 1);
        return doubleSlash;
    }

    /**
     * Builds the search accessory: a DmsSearchPanel loaded with the browser's current search
     * property, whose search action runs against this chooser and browser. It is wrapped in a
     * panel with a left inset of 7.
     */
    private CComponent createAccessoryComponent(DMSInfo dmsInfo, final CFileChooser chooser, final DmsSearchBrowser browser)
    {
        final Property property = browser.getSearchProperty();
        PropertyLoader loader = createPropertyLoader(dmsInfo);
        final DmsSearchPanel searchPanel = new DmsSearchPanel(getVueFrame(), loader);
        searchPanel.applyEditProperties(property);
        searchPanel.refreshControls();
        searchPanel.addSearchListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                searchPanel.startSearch(chooser, browser);
            }
        });

        CPanel basePanel = GUIFactory.createPanel(new BorderLayout());
        basePanel.setBorder(GUIFactory.createEmptyBorder(new Insets(0, 7, 0, 0)));
        basePanel.add(searchPanel.getComponent(), BorderLayout.CENTER);
        return basePanel;
    }

    /**
     * Each load queries the controller for one property on the DMS root, a DocID with null doc id
     * and the resolved original URL. A null DMS or property gives null, and errors are logged at
     * debug level and also give null.
     */
    private PropertyLoader createPropertyLoader(final DMSInfo dmsInfo)
    {
        return new PropertyLoader()
        {
            public Property loadProperty(Property property) throws Exception
            {
                if (dmsInfo == null || property == null)
                    return null;

                Property loaded = null;
                try
                {
                    String originalUrl = resolveOriginalUrl(dmsInfo);
                    DocID docID = new DocID(originalUrl, dmsInfo, null);
                    loaded = getActiveBean().getController().getDocProperties(docID,
                            new Property[] {property})[0];
                }
                catch (Exception e)
                {
                    Messages.debugMsg("Failed to load property: " + loaded, e);
                    loaded = null;
                }
                return loaded;
            }
        };
    }

    /**
     * Defaults to enabled when the profile has no setting.
     */
    public static boolean isUniversalChooserEnabled(Profile profile)
    {
        return profile.getBoolean("Options", "EnableUniversalFileChooser", true);
    }

    /**
     * Reads three consecutive parts from the dialog resource for the key: the root display text,
     * an icon name loaded through IconCache, and a local display text. Callers use elements 0 and
     * 1.
     */
    protected Object[] loadChooserStrings(String key)
    {
        StringBuffer value = Resources.loadDialogStringBuffer(key);
        String remoteDisplay = Resources.nextPart(value);
        CIcon remoteIcon = IconCache.loadIcon(Resources.nextPart(value));
        String localDisplay = Resources.nextPart(value);
        return new Object[] {remoteDisplay, remoteIcon, localDisplay};
    }

    /**
     * Uses the DMS's seed URL. When that is empty, it borrows the original URL of the active
     * document if that document lives on a DMS with the same URL. The final fallback is the empty
     * string, so null is never returned.
     */
    private String resolveOriginalUrl(DMSInfo dmsInfo)
    {
        String originalUrl = dmsInfo.getSeedUrl();
        if (originalUrl == null || originalUrl.trim().equals(""))
        {
            DocID docID = getActiveBean().getDocID();
            if (docID != null)
            {
                DMSInfo oldDMSInfo = docID.getDMSInfo();
                if (oldDMSInfo != null && dmsInfo.getUrl().equals(oldDMSInfo.getUrl()))
                    originalUrl = docID.getOriginalUrl();
            }
        }
        return originalUrl != null ? originalUrl : "";
    }

    // Icons are not loaded when the server runs a Unix-like system
    public static void configureLoadOptions(Profile profile, RemoteFileData data)
    {
        data.setLoadAttributes(true);
        boolean unix = true;
        // An unset ServerOS yields "unknown", which matches none of the names, so icons are
        // loaded; a value such as "SunOS" matches "sunos" and turns icon loading off. Attributes
        // are loaded in every case.
        String os = profile.getString("RunTime", "ServerOS", "unknown").toLowerCase();
        unix = os.indexOf("unix") != -1 || os.indexOf("solaris") != - 1 || os.indexOf("sunos") != -1 ||
               os.indexOf("hp-ux") != -1 || os.indexOf("aix") != -1 || os.indexOf("linux") != -1;
        data.setLoadIcons(!unix);
    }

}
