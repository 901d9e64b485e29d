/*
 * Declares what a viewer host supplies: a root pane, a parent container, an init-done callback,
 * and flags for tray and single-instance support.
 */
package com.melsanor.vueframe;

import com.melsanor.gui.CRootPane;

import java.awt.Container;

public interface VueHost {
    public abstract CRootPane getCRootPane();

    public abstract void onInitDone();

    public abstract boolean isSupportSystemTray();

    public abstract boolean isSupportSingleInstance();

    public abstract Container getContainerParent();


}
