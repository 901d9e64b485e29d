/*
 * Applies view changes that arrive from a collaboration session to the local VueBean viewer.
 * onRemoteEvent accepts only RemoteViewEvent and passes it to handleViewEvent, which applies it
 * through syncView. syncView dispatches on the event code to helpers that compare the local viewer
 * state with the remote value and mostly write only what differs. onSessionUpdate replays
 * checkpointed events through the same path, except on the controlling bean.
 */
package com.melsanor.collaboration;

import com.melsanor.collaboration.event.CollaborationEvent;
import com.melsanor.collaboration.event.RemoteEventListener;
import com.melsanor.common.Configuration;
import com.melsanor.core.CheckPoint;
import com.melsanor.core.ClbBeanID;
import com.melsanor.core.ClbBeanInfo;
import com.melsanor.core.CollaborationSessionInfo;
import com.melsanor.core.DocID;
import com.melsanor.core.HMatrix;
import com.melsanor.core.OverlayInfo;
import com.melsanor.core.PAN_LAYER;
import com.melsanor.core.PAN_VIEW;
import com.melsanor.core.PAN_XREF;
import com.melsanor.core.RemoteEvent;
import com.melsanor.core.RemoteViewEvent;
import com.melsanor.core.ViewState;
import com.melsanor.core.ViewState2D;
import com.melsanor.util.Messages;
import com.melsanor.util.Util;
import com.melsanor.vuebean.Overlay;
import com.melsanor.vuebean.UnsupportedFormatException;
import com.melsanor.vuebean.VueBean;

import java.io.FileNotFoundException;

public class CollaborationViewListener implements RemoteEventListener {
	private CollaborationBean bean = null;

	public CollaborationViewListener(CollaborationBean bean) {
		this.bean = bean;
	}

	public CollaborationBean getBean() {
		return this.bean;
	}

	public VueBean getVueBean() {
		return getBean().getVueBean();
	}

	public void onRemoteEvent(RemoteEvent event) {
		if (event instanceof RemoteViewEvent) {
			handleViewEvent((RemoteViewEvent) event);
		}
	}

	private void handleViewEvent(RemoteViewEvent event) {
		// The event is applied only while the bean's view is locked, but listeners get the code 8
		// CollaborationEvent in both cases.
		if (getBean().isViewLocked()) {
			applyViewEvent(event);
		}

		getBean().getClbEventBroadcaster().notifyListeners(
				new CollaborationEvent(8, this, event));
	}

	public void processCheckPoint(CheckPoint checkPoint) {
	}

	public void applyViewEvent(RemoteViewEvent event) {
		syncView(event, false);
	}

	/**
	 * Each case casts the parameter to the type it expects, so a mismatched parameter throws, is
	 * caught below and logged, and the rest of that case is skipped; sessionUpdate only reaches
	 * the options code.
	 */
	public void syncView(RemoteViewEvent event, boolean sessionUpdate) {
		try {
			switch (event.getEvent()) {
			// A ViewState2D goes through the 2D helper, any other ViewState is handed to the
			// controller as is, and any other parameter is ignored.
			case 7003:
				Object param = event.getParameter();
				if (param instanceof ViewState2D) {
					syncViewState2D((ViewState2D) param, sessionUpdate);
				} else {
					if (!(param instanceof ViewState))
						break;
					getVueBean().getController().setViewState(
							(ViewState) param);
				}

				break;
			case 7004:
				if (getVueBean().is3dPage())
					break;
				// The parameter holds the PAN_VIEW at index 0 and the page number as an Integer at
				// index 1.
				Object[] data = (Object[]) event.getParameter();
				syncPanView((PAN_VIEW) data[0], ((Integer) data[1]).intValue());
				break;
			case 7005:
				syncLayers((PAN_LAYER[]) event.getParameter());
				break;
			case 7006:
				if (getVueBean().is3dPage())
					break;
				syncXRefs((PAN_XREF[]) event.getParameter());
				break;
			case 7013:
				syncOverlay(event);
				break;
			case 7001:
				// After the page is set, the options event kept in the bean's checkpoint for this
				// bean is applied again.
				int page = ((Integer) event.getParameter()).intValue();
				if (getVueBean().getPage() != page) {
					getVueBean().setPage(page);
				}
				applyOptions(sessionUpdate);
				break;
			case 7007:
				if (getVueBean().is3dPage())
					break;
				int rowID = ((Integer) event.getParameter()).intValue();

				// The block is left alone when it already matches or when the row is -1 or -100.
				if ((getVueBean().getBlock() == rowID) || (rowID == -1)
						|| (rowID == -100))
					break;
				getVueBean().setBlock(rowID);
				break;
			case 7008:
				applyOptionsEvent(event, sessionUpdate);
				break;
			case 8000:
				handleClbBeanEvent(event);
				break;
			case 7010:
				Object[] params = (Object[]) event.getParameter();
				getVueBean().setImageEx((Integer) params[0],
						(Long) params[1]);
				break;
			// These codes reach the end of the switch without any effect.
			case 7002:
			case 7009:
			case 7011:
			case 7012:
			}
		} catch (Exception e) {
			Messages.error("Exception while synchronizing the view...", e);
		}
	}

	/**
	 * Each flip, rotation and extents value is written only when it differs from the local one.
	 * Markup flip, rotation and extents are synced only in markup mode, and the markup extents are
	 * compared with the same view extents used for the main view.
	 */
	private void syncViewState2D(ViewState2D viewState2D,
			boolean sessionUpdate) {
		if (viewState2D == null) {
			return;
		}
		if (getVueBean().getFlip() != viewState2D.getFlip()) {
			getVueBean().setFlip(viewState2D.getFlip());
		}
		if (getVueBean().getRotate() != viewState2D.getRotationAngle()) {
			getVueBean().setRotate((int) viewState2D.getRotationAngle());
		}
		if (getVueBean().isMarkupModeEnabled()) {
			if (getVueBean().getMarkupBean().getFlip() != viewState2D
					.getMarkupFlip()) {
				getVueBean().getMarkupBean().setFlip(
						viewState2D.getMarkupFlip());
			}
			if (getVueBean().getMarkupBean().getRotationAngle() != viewState2D
					.getMarkupRotationAngle()) {
				getVueBean().getMarkupBean().setRotationAngle(
						viewState2D.getMarkupRotationAngle());
			}
			if (!(getVueBean().getMarkupBean().getViewExtents()
					.equals(viewState2D.getViewExtents()))) {
				getVueBean().getMarkupBean().setViewExtents(
						viewState2D.getViewExtents());
			}
		}
		if (!(getVueBean().getViewExtents().equals(viewState2D
				.getViewExtents())))
			getVueBean().setViewExtents(viewState2D.getViewExtents());
	}

	/**
	 * The view is replaced when the IDs differ or either of the first two view points differs;
	 * otherwise the view matrices decide. No update happens when either view or either matrix is
	 * null.
	 */
	private void syncPanView(PAN_VIEW panView, int page) {
		PAN_VIEW localView = getVueBean().getView();
		boolean updateView = false;

		if ((localView != null) && (panView != null)) {
			if ((localView.getID() != panView.getID())
					|| (!(localView.getViewPoints()[0]
							.equals(panView.getViewPoints()[0])))
					|| (!(localView.getViewPoints()[1]
							.equals(panView.getViewPoints()[1]))))
				updateView = true;
			else {
				HMatrix localView2D = localView.getViewMatrix();
				HMatrix remoteView2D = panView.getViewMatrix();
				if ((localView2D == null) || (remoteView2D == null))
					updateView = false;
				else if ((localView2D == null) || (remoteView2D == null))
					updateView = true;
				else
					updateView = !(localView2D.equals(remoteView2D));
			}
		}

		if (updateView)
			getVueBean().setView(panView, page);
	}

	/**
	 * Layers are compared by position over the local array's length, so the remote array must be
	 * at least as long or the index error is caught in syncView. Remote entries past that length
	 * are never compared. The first mismatch replaces the whole state with the remote array.
	 */
	private void syncLayers(PAN_LAYER[] remoteLayers) {
		PAN_LAYER[] localLayers = getVueBean().getLayersState();
		boolean reloadLayersState = false;

		if ((localLayers != null) && (remoteLayers != null)) {
			for (int i = 0; i < localLayers.length; ++i) {
				if (localLayers[i].equals(remoteLayers[i]))
					continue;
				reloadLayersState = true;
				break;
			}
		}

		if (reloadLayersState)
			getVueBean().setLayersState(remoteLayers);
	}

	/**
	 * Entries match only when both ID and state are equal. On a mismatch, the remote IDs and
	 * states are copied into the local objects, and that array is written back rather than the
	 * remote one.
	 */
	private void syncXRefs(PAN_XREF[] xRefs) {
		PAN_XREF[] currentXRefs = getVueBean().getXRefsState();
		boolean reloadXRefState = false;

		if ((currentXRefs != null) && (xRefs != null)) {
			for (int i = 0; i < currentXRefs.length; ++i) {
				if ((currentXRefs[i].getID() == xRefs[i].getID())
						&& (currentXRefs[i].getState() == xRefs[i].getState()))
					continue;
				reloadXRefState = true;
				break;
			}
		}

		if (reloadXRefState) {
			for (int i = 0; i < currentXRefs.length; ++i) {
				currentXRefs[i].setID(xRefs[i].getID());
				currentXRefs[i].setState(xRefs[i].getState());
			}
			getVueBean().setXRefsState(currentXRefs);
		}
	}

	public void processPendingEvents() {
	}

	private void applyOptions(boolean sessionUpdate) {
		CollaborationBean bean = getBean();
		ClbBeanID logID = bean.getClbBeanID();
		RemoteEvent evt = bean.getCheckPoint().getOptionsRemoteEvent(logID);
		applyOptionsEvent((RemoteViewEvent) evt, sessionUpdate);
	}

	/**
	 * The parameter is a serialized Configuration, turned back into an object with
	 * Util.bytesToObject. A null event or parameter does nothing.
	 */
	private void applyOptionsEvent(RemoteViewEvent event, boolean sessionUpdate) {
		if ((event == null) || (event.getParameter() == null))
			return;
		Configuration opts = (Configuration) Util
				.bytesToObject((byte[]) event.getParameter());

		getBean()
				.applyConfiguration(getVueBean(), opts, sessionUpdate);
	}

	/**
	 * A non-null docID means the overlay is added or updated, and a null docID means an existing
	 * overlay is removed.
	 */
	private void syncOverlay(RemoteViewEvent event) {
		OverlayInfo info = (OverlayInfo) event.getParameter();

		Overlay overlay = findOverlay(info.id);
		try {
			if (info.docID != null) {
				if (overlay == null) {
					DocID overlayDocID = info.docID;

					// A new overlay's file is registered with the session info before it is loaded
					// from the document's original URL.
					this.bean.getSessionInfo().addFile(overlayDocID);

					String overlayInputIdentifier = overlayDocID
							.getOriginalUrl();
					overlay = getVueBean().addOverlay(overlayInputIdentifier,
							overlayDocID, null);

					// The remote id is set on the new overlay so that later events for this
					// overlay find it through findOverlay.
					overlay.setID(info.id);
				}

				if (overlay != null) {
					applyOverlayInfo(overlay, info);
					getVueBean().redraw();
				}
			} else if (overlay != null) {
				getVueBean().removeOverlay(overlay);
			}
		} catch (FileNotFoundException fnfe) {
		} catch (UnsupportedFormatException ufe) {
			Messages.msg(ufe.getMessage());
		}
	}

	/**
	 * A linear scan returns the first overlay with the given id, or null when there is none.
	 */
	private Overlay findOverlay(long id) {
		Overlay[] overlays = getVueBean().getOverlays();
		Overlay overlay = null;

		for (int i = 0; i < overlays.length; ++i) {
			if (overlays[i].getID() != id)
				continue;
			overlay = overlays[i];
			break;
		}

		return overlay;
	}

	private void applyOverlayInfo(Overlay overlay, OverlayInfo info) {
		overlay.setOffset(info.xOffset, info.yOffset);
		overlay.setScale(info.xScale, info.yScale);
		overlay.setVisible(info.visible);
	}

	public void onSessionUpdate(CollaborationSessionInfo diff) {
		CollaborationBean bean = getBean();

		// The controlling bean does not replay checkpointed events.
		if (bean.isController()) {
			return;
		}

		CheckPoint cp = diff.getCheckPoint();
		ClbBeanID logicalID = bean.getClbBeanID();
		// The events are taken for this bean's current page in the checkpoint. Each one goes
		// through onRemoteEvent, so it is applied only while the view is locked, and each one
		// notifies listeners.
		RemoteEvent[] events = cp.getRemoteModelViewEvents(logicalID, cp
				.getCurrentPage(logicalID));
		if (events != null)
			for (int i = 0; i < events.length; ++i)
				onRemoteEvent(events[i]);
	}

	private void handleClbBeanEvent(RemoteViewEvent event) {
		Object param = event.getParameter();
		if (param instanceof ClbBeanInfo) {
			ClbBeanInfo info = (ClbBeanInfo) param;
			// Command 1 stores the info under its bean ID and command 2 removes it; other commands
			// are ignored.
			switch (info.getCommand()) {
			case 1:
				bean.putBeanInfo(info.getClbBeanID(), info);
				break;
			case 2:
				bean.removeBeanInfo(info.getClbBeanID());
				break;
			}
		}
	}
}
