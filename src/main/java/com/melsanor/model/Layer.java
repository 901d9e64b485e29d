/*
 * Interface that OverlayFactory relies on for a base layer's page context and document loader when
 * building overlay layers; implementers also provide start, paint, stop, flush and dispose.
 */
package com.melsanor.model;

import com.melsanor.util.Pausable;
import com.melsanor.view.OverlayRendition;

public interface Layer {

    public abstract void start();

    public abstract void paint(Object obj, Pausable pausable,
                               boolean bool);

    public abstract DocumentPage getContext();

    public abstract OverlayRendition getView();

    public abstract void stop();

    public abstract void dispose();

    public abstract void flush();

    public abstract PageLoader getDocument();

}
