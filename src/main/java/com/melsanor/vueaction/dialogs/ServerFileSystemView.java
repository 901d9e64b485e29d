/*
 * Serves a file chooser's file-system queries for a server-side file tree, answering from a shared
 * RemoteFileData cache and fetching missing parts through ServerControl. The cache's first remote
 * file is the single root, home and default directory. Directory contents load lazily:
 * loadChildren asks the server for one directory, merges the reply into the cache and links each
 * child to its parent, and later calls reuse those contents. Server errors go to Messages.error
 * rather than being thrown.
 */
package com.melsanor.vueaction.dialogs;

import com.melsanor.core.RemoteFile;
import com.melsanor.core.RemoteFileData;
import com.melsanor.core.VueRemoteException;
import com.melsanor.gui.CTableModel;
import com.melsanor.gui.IconCache;
import com.melsanor.gui.filechooser.CFileSystemView;
import com.melsanor.util.Messages;
import com.melsanor.vueconnection.ServerControl;

import java.io.File;
import java.io.IOException;

public class ServerFileSystemView implements CFileSystemView {

	private ServerControl serverControl;
	private RemoteFileData fileData;

	private static Object serverIcon = IconCache.loadIcon("/com/melsanor/vueframe/images/server.gif");

	public ServerFileSystemView(ServerControl sc, RemoteFileData data) {
		serverControl = sc;
		fileData = data;
	}

	/**
	 * Assumes the cache holds at least one remote file; with an empty array this, and every method
	 * using the root, would throw.
	 */
	private RemoteFile getRootFile() {
		return fileData.getRemoteFiles()[0];
	}

	public File[] getRoots() {
		return new File[] { getRootFile() };
	}

	public String getSystemDisplayName(File f) {
		return f.getName();
	}

	public File[] getFiles(File dir, boolean useFileHiding) {
		return loadChildren(dir);
	}

	/**
	 * Returns cached children when dir is a RemoteFile whose contents are already set; a plain
	 * File is replaced by a fresh RemoteFile of the same path, which is never kept, so it is
	 * fetched on every call. On a server error the result is null.
	 */
	private RemoteFile[] loadChildren(File dir) {
		RemoteFile[] children = null;
		RemoteFile rf;
		if (dir instanceof RemoteFile) {
			rf = (RemoteFile) dir;
			children = (RemoteFile[]) rf.listFiles();
			if (children != null) {
				return children; // Already cached
			}
		} else {
			rf = new RemoteFile(dir.getPath());
		}
		try {
			RemoteFileData data = new RemoteFileData();
			data.copySettings(fileData);
			// The request carries the cache's settings but only this directory, so the reply's
			// first file is the one asked for.
			data.setRemoteFiles(new RemoteFile[] { rf });
			RemoteFileData srvFiles = serverControl.getServerFiles(data);
			fileData.merge(srvFiles);

			children = (RemoteFile[]) srvFiles.getRemoteFiles()[0].listFiles();
			for (int i = 0; children != null && i < children.length; i++) {
				// Children are linked to the requested object, not the server's copy, so
				// getParentDirectory walks back into the chooser's tree.
				children[i].setParentFile(rf);
			}
			rf.setContents(children);
			children = (RemoteFile[]) rf.listFiles();
		} catch (VueRemoteException ex) {
			Messages.error("Failed to get server files", ex);
		}
		return children;
	}

	public File getParentDirectory(File dir) {
		if (dir == null) {
			return null;
		}
		File parent = (RemoteFile) dir.getParentFile();
		// A parent that was never loaded is swapped for the cached or server-fetched object with
		// the same path.
		if (parent != null && !((RemoteFile) parent).isLoaded()) {
			parent = createFileObject(parent.getPath());
		}
		return parent;
	}

	public boolean isParent(File folder, File file) {
		File parent = file.getParentFile();
		return folder.equals(parent);
	}

	public boolean isRoot(File f) {
		return f.equals(getRootFile());
	}

	public File getHomeDirectory() {
		return getRootFile();
	}

	public File getDefaultDirectory() {
		return getRootFile();
	}

	public File createFileObject(File dir, String filename) {
		File[] children = dir.listFiles();
		for (int i = 0; children != null && i < children.length; i++) {
			// Names match case-insensitively; with no match, a path is built using the remote
			// separator and looked up instead.
			if (filename.equalsIgnoreCase(children[i].getName())) {
				return children[i];
			}
		}
		return createFileObject(dir.getPath() + RemoteFile.getSeparatorChar() + filename);
	}

	public File createFileObject(String path) {
		// Only absolute paths missing from the cache go to the server, with content loading off; a
		// relative miss returns an unfetched RemoteFile.
		path = path.replace('\\', '/');
		RemoteFile rf = fileData.getFile(path);
		if (rf == null) {
			rf = new RemoteFile(path);
			if (rf.isAbsolute()) {
				try {
					RemoteFileData data = new RemoteFileData();
					data.copySettings(fileData);
					data.setLoadContents(false);
					data.setRemoteFiles(new RemoteFile[] { rf });
					RemoteFileData srvFiles = serverControl.getServerFiles(data);
					rf = srvFiles.getRemoteFiles()[0];
				} catch (VueRemoteException ex) {
					Messages.error("Failed to get server files", ex);
				}
			}
		}
		return rf;
	}

	public Object getSystemIcon(File f) {
		Object icon;
		if (f.equals(getRootFile())) {
			icon = serverIcon;
		} else if (f instanceof RemoteFile) {
			icon = fileData.getIcon(((RemoteFile) f).getIconID());
		} else {
			icon = null;
		}
		return icon;
	}

	public String getSystemTypeDescription(File f) {
		// The first type query turns on attribute loading and reloads the tree from f's path, then
		// copies fresh attributes onto f's parent and, when the child counts match, onto each
		// sibling by position. The flag stays set, so later queries skip this.
		if (!fileData.isLoadAttributes()) {
			fileData.setLoadAttributes(true);
			loadFileTree(new RemoteFile(f.getPath()));
			RemoteFile rf = fileData.getFile(f.getParent());
			if (rf != null) {
				RemoteFile pf = (f.getParentFile() instanceof RemoteFile) ? (RemoteFile) f.getParentFile() : null;
				if (pf != null) {
					pf.setParentFile((RemoteFile) rf.getParentFile());
					pf.copyAttributes(rf);
					RemoteFile[] srcKids = (RemoteFile[]) rf.listFiles();
					RemoteFile[] kids = (RemoteFile[]) pf.listFiles();
					if (srcKids != null && kids != null && srcKids.length == kids.length) {
						for (int i = 0; i < srcKids.length; i++) {
							kids[i].copyAttributes(srcKids[i]);
						}
					}
				}
			}
		}
		String type;
		if (f instanceof RemoteFile) {
			type = fileData.getTypeDescription(((RemoteFile) f).getTypeID());
		} else {
			type = null;
		}
		return type;
	}

	public boolean isFileSystem(File file) {
		String path = file != null ? file.getPath() : null;
		// Accepts any path starting with server in any case, for example Server/docs.
		return (path != null && path.toLowerCase().startsWith("server"));
	}

	public File createNewFolder(File parent) throws IOException {
		throw new IOException("Not implemented");
	}

	public Boolean isDirectory(File file) {
		return file.isDirectory();
	}

	private void loadFileTree(RemoteFile rootFile) {
		try {
			RemoteFileData data = new RemoteFileData();
			data.copySettings(fileData);
			// Requests the tree with the root not marked loaded; the reply's roots get their
			// parent links set and then replace the cache's roots.
			data.setRootLoaded(false);
			data.setRemoteFiles(new RemoteFile[] { rootFile });
			RemoteFileData srvFiles = serverControl.getServerFiles(data);
			fileData.merge(srvFiles);
			RemoteFile[] roots = srvFiles.getRemoteFiles();
			roots[0].setupParents();
			fileData.setRemoteFiles(roots);
		} catch (VueRemoteException ex) {
			Messages.error("Failed to get server files", ex);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public int getNumSubViews() {
		return 0;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void setActiveSubView(int subView) {
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public int getActiveSubView() {
		return -1;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getSubViewDisplayName(int subView) {
		return null;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void viewActivated() {
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean isCustomRenderer() {
		return false;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Object getFileChooserShortcutIcon() {
		return null;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void setFileChooserShortcutIcon(Object shortcutIcon) {
	}

	/**
	 * {@inheritDoc}
	 */
	public CTableModel getTableModel() {
		return null;
	}

}
