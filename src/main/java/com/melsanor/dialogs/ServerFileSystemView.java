package com.melsanor.dialogs;

import com.melsanor.core.RemoteFile;
import com.melsanor.core.RemoteFileData;
import com.melsanor.core.VueRemoteException;
import com.melsanor.util.Messages;
import com.melsanor.vueconnection.ServerControl;

import java.io.File;

/**
 * File system view backed by server requests through ServerControl. Every fetched result is merged
 * into the shared RemoteFileData cache.
 */
class ServerFileSystemView extends RemoteFileSystemView {

    private ServerControl serverControl;

    /**
     * Convenience constructor.
     */
    public ServerFileSystemView(RemoteFileData fileData, ServerControl serverControl) {
        super(fileData);
        this.serverControl = serverControl;
    }

    /**
     * Return the name of the icon to associate with the server file system.
     *
     * @return name of the icon.
     */
    @Override
    protected String getIconName() {
        return "/com/melsanor/vueframe/images/N92_open_server_file_16x16.png";
    }

    /**
     * Load the children of the given file and put them in the child list
     * for this parent file.
     *
     * @param parent Parent file containing the follow-on children files.
     * @return Array of new RemoteFiles for the children we got from the server.
     */
    @Override
    protected RemoteFile[] listChildren(RemoteFile parent) {
        try {
            // initialize the request
            RemoteFileData serverQuery = new RemoteFileData();
            // The query takes the current settings, including whether the root is loaded. Until
            // the root is loaded, the request is sent without a specific file.
            serverQuery.copySettings(getFileData());

            // once the root is loaded, ask only for the given parent
            if (serverQuery.isRootLoaded()) {
                serverQuery.setRemoteFiles(new RemoteFile[]{parent});
            }

            // go out to the server
            RemoteFileData serverData = serverControl.getServerFiles(serverQuery);

            // update the local cache
            getFileData().merge(serverData);

            // connect the files on the client side with corresponding server files
            RemoteFile src = serverData.getRemoteFiles()[0];
            // The server's first returned file stands for the requested node. Its children are
            // moved onto the client-side parent so existing references stay valid.
            parent.setContents((RemoteFile[]) src.listFiles());
            parent.setupParents();

            // we know the root has been loaded (even if it is empty, it should not be reloaded when requested again)
            if (!getFileData().isRootLoaded()) {
                getFileData().setRootLoaded(true);
            }
            return (RemoteFile[]) parent.listFiles();
        } catch (VueRemoteException exc) {
            Messages.error("Failed to get server files", exc);
        }
        return null;
    }

    @Override
    public File createFileObject(String absolutePath) {
        // get consistent file name
        String fileName = absolutePath.replace('\\', '/');

        RemoteFile file = getFileData().getFile(fileName);
        if (file == null) {
            file = new RemoteFile(fileName);
            // Only absolute paths are looked up on the server. Relative names come back as bare
            // local RemoteFile objects.
            if (file.isAbsolute()) {
                try {
                    // get the file from the server
                    RemoteFileData serverQuery = new RemoteFileData();
                    serverQuery.copySettings(getFileData());
                    // Only the file itself is wanted, not its children. If the request fails, the
                    // unresolved local RemoteFile is returned.
                    serverQuery.setLoadContents(false);
                    serverQuery.setRemoteFiles(new RemoteFile[]{file});
                    file = serverControl.getServerFiles(serverQuery).getRemoteFiles()[0];
                } catch (VueRemoteException exc) {
                    Messages.error("Failed to get server files", exc);
                }
            }
        }
        return file;
    }

    @Override
    public String getSystemTypeDescription(File f) {
        // load attributes if missing
        if (!getFileData().isLoadAttributes()) {
            getFileData().setLoadAttributes(true);
            loadAttributes(new RemoteFile(f.getPath()));

            // copy details from info files to similar files in client model
            RemoteFile sourceRoot = getFileData().getFile(f.getParent());
            if (sourceRoot != null) {
                RemoteFile targetRoot = (f.getParentFile() instanceof RemoteFile) ? (RemoteFile) f.getParentFile() : null;
                if (targetRoot != null) {
                    targetRoot.setParentFile((RemoteFile) sourceRoot.getParentFile());
                    targetRoot.copyAttributes(sourceRoot);

                    RemoteFile[] sourceFiles = (RemoteFile[]) sourceRoot.listFiles();
                    RemoteFile[] targetFiles = (RemoteFile[]) targetRoot.listFiles();
                    if (sourceFiles != null && targetFiles != null && sourceFiles.length == targetFiles.length) {
                        for (int i = 0; i < sourceFiles.length; i++) {
                            targetFiles[i].copyAttributes(sourceFiles[i]);
                        }
                    }
                }
            }
        }

        if (f instanceof RemoteFile) {
            return getFileData().getTypeDescription(((RemoteFile) f).getTypeID());
        }
        return null;
    }

    @Override
    public boolean isFileSystem(File f) {
        String path = f != null ? f.getPath() : null;
        // Matching is by path prefix, ignoring case, rather than by file type, so any File whose
        // path starts with "server" belongs to this view.
        return path != null && path.toLowerCase().startsWith("server");
    }

    /**
     * Load the attributes for the given root.
     *
     * @param root File to load attributes of.
     */
    @Override
    protected void loadAttributes(RemoteFile root) {
        try {
            RemoteFileData serverQuery = new RemoteFileData();
            serverQuery.copySettings(getFileData());
            // Clearing rootLoaded makes the server return the full model from the given root,
            // which then replaces the cached remote files.
            serverQuery.setRootLoaded(false);
            serverQuery.setRemoteFiles(new RemoteFile[]{root});

            // go out to the server
            RemoteFileData serverData = serverControl.getServerFiles(serverQuery);

            // update the local cache
            getFileData().merge(serverData);

            // connect the files on the client side with corresponding server files
            RemoteFile[] rootList = serverData.getRemoteFiles();
            rootList[0].setupParents();

            // keep a copy of the model in the local cache
            getFileData().setRemoteFiles(rootList);
        } catch (VueRemoteException exc) {
            Messages.error("Failed to get server files", exc);
        }
    }

}
