/*
 * Decompresses gzip-compressed metafile bytes passed to handleData, stores the result for
 * getEmfData, then fires a model event. handleData, getEmfData and onDispose share the instance
 * monitor, so they never overlap; disposal drops the stored bytes.
 */
package com.melsanor.model;

import com.melsanor.util.Pausable;
import com.melsanor.util.Messages;
import com.melsanor.util.ServerConfig;
import com.melsanor.view.DefaultView;
import com.melsanor.view.View;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.GZIPInputStream;

public class MetafileModel extends OverlayModel {
    private byte[] emfData = null;

    MetafileModel(DocumentContext ctx, DocumentView view) {
        super(ctx, view);
    }

    /**
     * Unzips the EMF data.
     */
    @Override
    public synchronized void handleData(Object data, Pausable ii, boolean doErrorCheck) {
        // A null payload throws before any event fires; a payload that is not a byte array fails
        // at the cast.
        if (data == null) throw new NullPointerException("Meta file is null");

        try {
            int BUFFER_SIZE = 100000;
            GZIPInputStream cin = new GZIPInputStream(
                new ByteArrayInputStream((byte[]) data), BUFFER_SIZE);
            ByteArrayOutputStream uout = new ByteArrayOutputStream();
            byte[] t = new byte[BUFFER_SIZE];
            int len = cin.read(t, 0, BUFFER_SIZE);
            // Chunks of up to BUFFER_SIZE bytes are appended in order until read returns -1 or 0.
            do {
                uout.write(t, 0, len);
                len = cin.read(t, 0, BUFFER_SIZE);
            }
            while (len != -1 && len != 0);
            cin.close();
            uout.close();

            emfData = uout.toByteArray();
            Messages.msg("Image size: " + emfData.length + " bytes");
        } catch (IOException ioe) {
            // On failure emfData keeps its earlier value, yet listeners are still notified.
            Messages.debugMsg("Cannot unzip EMF data", ioe);
        }

        fireEvent();
    }

    public synchronized byte[] getEmfData() {
        return emfData;
    }

    /**
     * Registers the server file loader and returns the default view.
     *
     * @return View
     */
    @Override
    public View createView() {
        String file = ServerConfig.getCurrentFile();
        // The loader for the current file is registered globally before the view is returned.
        ServerConfig.setFileLoader(getContext().getDocument().getClient().
                getController().getServerFileLoader(file));
        return new DefaultView();
    }

    @Override
    protected synchronized void onDispose() {
        emfData = null;
    }
}
