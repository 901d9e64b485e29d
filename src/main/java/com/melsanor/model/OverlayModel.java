/*
 * Wraps an AbstractPageLoader as a page model holding an ordered set of overlays, each mapped to
 * its OverlayData, and passes context, image loading and target lookups to the wrapped loader. The
 * lifecycle callbacks do nothing, and checkMemory asks the page storage to free memory before it
 * falls back to an out-of-memory warning.
 */
package com.melsanor.model;

import com.melsanor.core.PAN_Overlay;
import com.melsanor.core.RenderOptions;
import com.melsanor.core.VueRemoteException;
import com.melsanor.util.Pausable;
import com.melsanor.util.MemoryDisplaySettings;
import com.melsanor.view.DefaultView;
import com.melsanor.view.ModelView;
import com.melsanor.vuebean.event.VueModelEvent;

import java.awt.Image;
import java.util.LinkedHashMap;
import java.util.Set;

public class OverlayModel implements PageModel {
	private AbstractPageLoader model = null;
	/**
	 * Created by the first addOverlay, so it stays null until then; as a LinkedHashMap it keeps
	 * overlays in insertion order, and adding an overlay again replaces its data without moving
	 * it.
	 */
	private LinkedHashMap overlays = null;
	private int warningCount = 0;

	/**
	 * The context argument is not stored; getContext reads it from the wrapped loader.
	 */
	OverlayModel(PageContext context, AbstractPageLoader model) {
		this.model = model;
	}

	@Override
	public void reset() {
	}

	@Override
	public ModelView createView() {
		return new DefaultView();
	}

	@Override
	public void handleData(Object data, Pausable options, boolean done) {
	}

	public void addOverlay(PAN_Overlay overlay, OverlayData overlayData) {
		if (overlays == null) {
			overlays = new LinkedHashMap();
		}
		overlays.put(overlay, overlayData);
	}

	public PAN_Overlay[] getOverlays() {
		// Callers get null, not an empty array, when no overlay was ever added.
		if (overlays == null) {
			return null;
		}

		Set ovls = overlays.keySet();
		return (PAN_Overlay[]) ovls.toArray(new PAN_Overlay[ovls.size()]);
	}

	public OverlayData getOverlayData(PAN_Overlay overlay) {
		return (overlays != null) ? (OverlayData) overlays.get(overlay) : null;
	}

	@Override
	public PageContext getContext() {
		return model.getContext();
	}

	public Image loadImage(RenderOptions options) throws InterruptedException, VueRemoteException {
		return model.loadImage(options);
	}

	@Override
	public void onClose() {
	}

	@Override
	public void onUnload() {
	}

	@Override
	public void destroy() {
	}

	@Override
	public PageLoader getTarget() {
		return model;
	}

	protected void fireEvent() {
		VueModelEvent vme = new VueModelEvent(3, this, this, false);
		getContext().dispatchEvent(vme);
	}

	public void warnOutOfMemory() {
		// Limits the warning to two notifications for the life of this model.
		if (warningCount < 2) {
			warningCount++;
			getContext().getOwner().getVueBean().notifyVueEvent(
			    4,
			    9002,
			    "OUT_OF_MEMORY_WARNING");
		}
	}

	public void checkMemory() {
		long freeMem = MemoryDisplaySettings.getAvailableMemory();
		long needed = 10 * 1024 * 1024;

		// For example, with 4 MB free the storage is asked to release the other 6 MB; the trial
		// allocation runs only if it frees less, and a failed allocation raises the warning.
		if (freeMem < needed) {
			needed -= freeMem;
			long received = 0;
			com.melsanor.io.DataCache storage = getContext().getStorage();
			synchronized (storage.getLock()) {
				received = storage.freeMemory(needed);
			}
			if (received < needed) {
				try {
					char[] buf = new char[10 * 1024 * 1024];
				} catch (OutOfMemoryError e) {
					warnOutOfMemory();
				}
			}
		}
	}
}
