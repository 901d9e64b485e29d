package com.melsanor.ecadaction;

import com.melsanor.collaboration.CollaborationBean;
import com.melsanor.collaboration.event.CollaborationEvent;
import com.melsanor.core.ClbBeanID;
import com.melsanor.core.DialogState;
import com.melsanor.core.DocID;
import com.melsanor.core.DocumentInfo;
import com.melsanor.core.PAN_CtlFileInfo;
import com.melsanor.core.PAN_CtlImportFile;
import com.melsanor.core.RemoteModelEvent;
import com.melsanor.ecadaction.dialogs.CrossProbeDialog;
import com.melsanor.ecadaction.dialogs.CrossProbeDialog2;
import com.melsanor.job.Job;
import com.melsanor.jvue2d.EDADesignInfo;
import com.melsanor.jvue3d.VueEntityAttributes;
import com.melsanor.util.Messages;
import com.melsanor.vueaction.VueActionMultiMenu;
import com.melsanor.vuebean.VueBean;
import com.melsanor.vuebean.event.VueEvent;
import com.melsanor.vuebean.event.VueModelEvent;
import com.melsanor.vueframe.VueFrame;

import java.io.File;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Displays the cross-probe dialog to cross-probe documents in various PDM systems.
 */
public class EcadActionFileCrossProbe extends VueActionMultiMenu {

	private static final String menuKeys[] = { "ECAD_CROSSPROBE" };

	/**
	 * Constructs the action and adds the necessary listeners.
	 */
	public EcadActionFileCrossProbe() {
		super(null, null, menuKeys, null);		
		setCollaborationEventListener(true); // listen for collaboration events.
		this.setItemView((byte) 0, 3);
		setViewListener(true);
		setModelListener(true);
	}

	/**
	 * Cross-probes a list of documents.
	 * @param choice
	 *            number of the choice in this multi-choice action (zero-based)
	 */
	@Override
	public void choiceAction(int choice) {
		// The dialog is shown and then read straight away, so show() is expected to block until
		// the user closes it.
		VueFrame[] frames = getAllFrames();
		CrossProbeDialog dlgCP = new CrossProbeDialog(getFrame());
		dlgCP.setFrames(frames);
		dlgCP.show();
		if (dlgCP.getResult()) {
			String[] docs = dlgCP.getDocumentKeys();
			Hashtable docIdMap = dlgCP.getDocIdMap();
			boolean[] crossProbeStates = dlgCP.getCheckedRows();
			crossProbeFiles(docs, docIdMap, crossProbeStates);
		}
	}

	/**
	 * Cross-probes a list of files in a background thread.
	 * @param docs
	 *            names of the files to be cross-probed
	 * @param docIdMap 
	 *            docID map from Edit Dialog
	 * @param crossProbeStates 
	 *            the states from each PLV row. Read by row index.
	 */
	private void crossProbeFiles(final String[] docs, final Hashtable docIdMap, final boolean[] crossProbeStates) {
		Job job = new Job("Cross-probe") {
			@Override
			public void doWork() {
				// 1. Enables or disables the cross-probing first.
				VueFrame[] allFrames = getAllFrames();
				// Rows are laid out with the open frames first, in getAllFrames order, and then
				// any new documents; lists shorter than the frame count, or of mismatched lengths,
				// abort the whole job.
				if (docs == null || docs.length < allFrames.length) {
					return;
				}
				if (crossProbeStates == null || crossProbeStates.length < allFrames.length) {
					return;
				}
				if (docs.length != crossProbeStates.length) {
					return;
				}
				for (int i = 0; i < allFrames.length; i++) {
					setFrameCrossProbe(allFrames[i], crossProbeStates[i]);
				}
				// 2. Loads the new documents if any.
				if (docs.length > allFrames.length) {
					// Rows past the open frames are new documents to open. For example, with 2
					// frames and 3 docs, only docs[2] is loaded.
					for (int i = allFrames.length; i < docs.length; i++) {
						VueFrame frame = null;
						DocID docID = null;
						// The "CSI_DocID" prefix marks a document-management key. The rest of the
						// key is looked up in the dialog's map, and if it is missing a DocID is
						// built from the performer's DMS info.
						if (docs[i].startsWith("CSI_DocID")) {
							String docName = docs[i].substring("CSI_DocID".length());
							if (docIdMap != null) {
								docID = (DocID) docIdMap.get(docName);
							}
							if (docID == null) {
								docID = new DocID(docName, getPerformer().getDMSInfo(), docName);
							}
						} else {
							docID = new DocID(docs[i]);
						}
						// The automatic page-type flag is set only for documents that will be
						// cross-probed, and only when the profile option is on; it defaults to
						// true.
						boolean automaticPageType = isAutomaticPageType() && crossProbeStates[i];
						if (automaticPageType) {
							docID.setFlags(1);
						}
						frame = openFrame(getFrame(), docID);
						// openFrame returns null when the frame failed or closed during loading,
						// so no later step runs on it.
						if (frame != null) {
							setFrameCrossProbe(frame, crossProbeStates[i]);
						}
						// Uses intelligent model if any by default.
						if (automaticPageType && frame != null) {
							EDADesignInfo designInfo = frame.getActiveVueBean().getEDADesignInfo();
							// When no intelligent design is available, the frame is moved to the
							// document's default page instead of relying on the flag.
							if (designInfo == null || !designInfo.getDesigns().hasMoreElements()) {
								// We have no intelligent model, so we must try to open the default.
								DocumentInfo docinfo = new DocumentInfo(frame.getActiveVueBean().getFileInfo());
								int defaultPage = docinfo.getDefaultPage();
								frame.getActiveVueBean().setPage(defaultPage);
							}
						}
					}
				}
				// Broadcasts the new state of cross-probing for collaboration enabled ones.
				broadcastCrossProbeState();
			}
		};
		// Loading files can be slow, so the work runs as a job on the performer's root job group.
		getPerformer().getRootJobGroup().add(job);
	}

	private boolean isAutomaticPageType() {
		return getPerformer().getProfile().getBoolean("ECAD", "CROSSPROBE_AUTOMATIC_PAGETYPE", true);
	}

	/**
	 * Enables or disables cross-probing for the input frame. Checks if the frame has a design to be cross-probed with.
	 * @param frame
	 *            frame
	 * @param state
	 *            true means enabled
	 */
	private void setFrameCrossProbe(VueFrame frame, boolean state) {
		if (state) {
			EDADesignInfo designInfo = frame.getActiveVueBean().getEDADesignInfo();
			// Cross-probing a frame without design data is refused with an error, and the frame is
			// forced to the disabled state.
			if (designInfo == null || !designInfo.getDesigns().hasMoreElements()) {
				showErrorMessage(loadResourceString("ERROR_NO_INTELLIGENTDATA"), loadResourceString("ERROR_ERROR"));
				state = false;
			}
		}
		frame.setCrossProbeEnabled(state);
	}

	/**
	 * Opens a new Vue frame and returns it.<br>
	 * Returns null if the activeView of the frame is null i.e. the frame is closed. Use this mechanism to
	 * avoid further actions on the strayed frame.
	 * @param parent
	 *            parent frame
	 * @param docID
	 *            document
	 * @return new frame
	 */
	private VueFrame openFrame(VueFrame parent, DocID docID) {
		try {
			VueFrame frame = new VueFrame(parent, docID);
			// A frame with no active view was closed while it opened; returning null keeps callers
			// from acting on it.
			if (frame.getActiveView() == null) {
				return null;
			}
			return frame;
		} catch (Exception e) {
			Messages.error("Failed to cross-probe file: " + docID, e); //$NON-NLS-1$
		}
		return null;
	}

	/**
	 * Broadcasts the cross-probe state of all file(s) that are in collaboration. Handles all the Frames.
	 */
	private void broadcastCrossProbeState() {
		VueFrame[] frames = getAllFrames();
		Vector clbList = new Vector(frames.length); // ClbBeanID[]
		Vector stateList = new Vector(frames.length); // Boolean[]
		for (int i = 0; i < frames.length; i++) {
			// Only frames whose active bean takes part in collaboration are reported; the two
			// vectors stay index-aligned.
			VueBean activeBean = frames[i].getActiveView().getCurrentBean();
			CollaborationBean clbBean = null;
			if (activeBean != null) {
				clbBean = activeBean.getCollaborationBean();
			}
			if (clbBean != null) {
				clbList.addElement(clbBean.getClbBeanID());
				stateList.addElement(new Boolean(frames[i].isCrossProbeEnabled()));
			}
		}
		if (clbList.size() > 0) {
			ClbBeanID[] cbids = new ClbBeanID[clbList.size()];
			// The event carries parallel arrays, where cbids[i] has state states[i]; a peer
			// receives it as remote event 19 in applyRemoteCrossProbeStates.
			boolean[] states = new boolean[stateList.size()];
			for (int i = 0; i < clbList.size(); i++) {
				cbids[i] = (ClbBeanID) clbList.elementAt(i);
				states[i] = ((Boolean) stateList.elementAt(i)).booleanValue();
			}
			Object[] argument = new Object[] { cbids, states };
			VueModelEvent event = new VueModelEvent(17, this, null, argument);
			getPerformer().getVueEventBroadcaster().notifyListeners(event);
		}
	}

	/**
	 * Handles a view event.
	 * @param event
	 *            the event being handled
	 */
	@Override
	public void onViewEvent(VueEvent event) {
		boolean userCtrlUIEvent = true;
		switch (event.getEvent()) {
		case 3020:
			// Event 3020 is handled here and not passed to the superclass; every other event is.
			userCtrlUIEvent = false;
			setEnabledByCurrentState();
			break;
		default:
			break;
		}
		if (userCtrlUIEvent) {
			super.onViewEvent(event);
		}
	}

	/**
	 * Returns the feature associated with this action.
	 * @return a feature index or -1 to indicate that no feature is associated with this action
	 */
	@Override
	protected int getFeature() {
		return 18;
	}

	/**
	 * Calculates the appropriate enabling state of this menu based on the context of the document.
	 */
	@Override
	protected void setEnabledByCurrentState() {
		boolean enablingFlag = true;
		boolean isEcad = getPerformer().isEcadPage() || getPerformer().isEcad3dPage();
		// Enabled on ECAD 2D or 3D pages, or on other pages only when an imported model carries
		// intelligent data, and never for a locked collaboration client.
		if (isInClbModeAndViewLocked() || (!isEcad && !hasImportedIntelligentModels())) {
			enablingFlag = false;
		}
		if (enablingFlag) {
			if (getPerformer().isEcadPage()) {
				// On an ECAD 2D page it is enabled only while the performer's block value is 0.
				setEnabled(getPerformer().getBlock() == 0);
			} else {
				setEnabled(true);
			}
		} else {
			setEnabled(false);
		}
	}

	/**
	 * Determines if any imported model contains intelligent ECAD model.
	 * @return true if intelligent data can be found
	 */
	private boolean hasImportedIntelligentModels() {
		boolean res = false;
		if (!getPerformer().is3dPage()) {
			return res;
		}
		Vector importedModels = (Vector) getPerformer().getController().get3DController().getVueEntity()
				.getEntityAttributes().getUserAttribute(VueEntityAttributes.ATTRIB_IMPORTED_MODELS); // PAN_CtlImportFile[Vector]
		if (importedModels != null) {
			for (int i = 0; i < importedModels.size(); i++) {
				PAN_CtlImportFile importFile = (PAN_CtlImportFile) importedModels.elementAt(i);
				if (isIntelligentFileInfo(importFile.getFileInfo())) {
					res = true;
					break;
				}
			}
		}
		return res;
	}

	/**
	 * Returns true if the hint flags of the input fileInfo mark it as an intelligent model file.
	 * @param fileInfo
	 *            file info
	 * @return true if the file info belongs to the intelligent model fileinfo
	 */
	private boolean isIntelligentFileInfo(PAN_CtlFileInfo fileInfo) {
		if (fileInfo == null) {
			return false;
		}
		int hints = fileInfo.getHints();
		// A file counts as intelligent when hint bit 0x400 is set together with at least one of
		// 0x80000, 0x100000 or 0x1000000.
		return (hints & 0x400) != 0 && ((hints & 0x80000) != 0 || (hints & 0x100000) != 0 || (hints & 0x1000000) != 0);
	}

	/**
	 * Handles collaboration event.
	 * @param event
	 */
	@Override
	public void onCollaborationEvent(CollaborationEvent event) {
		switch (event.getEvent()) {
		case 5:
			// Broadcasts the cross-probing info when this client is the controller.
			CollaborationBean clbBean = getPerformer().getCollaborationBean();
			// When the session changes, the controller pushes its current states so that joining
			// clients stay in sync.
			if (clbBean.isController()) {
				broadcastCrossProbeState();
			}
			break;
		case 9:
			// Deals with collaboration event(s) from remote machine(s).
			if (isInClbModeAndViewLocked()) {
				int cevt = ((RemoteModelEvent) event.getParameter()).getEvent();
				if (cevt == 19) {
					Object[] argument = (Object[]) ((RemoteModelEvent) event.getParameter()).getParameter();
					// The argument has the layout built by broadcastCrossProbeState: ClbBeanID[]
					// at index 0 and boolean[] at index 1.
					applyRemoteCrossProbeStates((ClbBeanID[]) argument[0], (boolean[]) argument[1]);
				}
				else if (cevt == 300) {
					DialogState ds = (DialogState) ((RemoteModelEvent) event.getParameter()).getParameter();
					dispatchDialogState(ds);
				}
			}
			break;
		case 11:
			clbBean = getPerformer().getCollaborationBean();
			if (clbBean != null && clbBean.isInSession()) {
				boolean isController = clbBean.isController();
				Object listener = getFrameListener(getFrame());
				// The dialog stays interactive only for the controller; other session members see
				// it locked.
				if (listener != null && listener instanceof CrossProbeDialog2) {
					// CP should not be interactive to a client in collaboration mode.
					((CrossProbeDialog2) listener).setLocked(!isController);
				}
			}
			break;
		default:
			break;
		}
		// The superclass also gets every collaboration event after the handling here.
		super.onCollaborationEvent(event);
	}

	/**
	 * Forwards the DialogState to the current CP Dialog. Called by onCollaborationEvent() for remote dialog state events.
	 * @param ds
	 *            DialogState
	 */
	private void dispatchDialogState(DialogState ds) {
		// Only state for dialog index 9 is accepted; command 0 forwards it, creating and showing
		// the dialog if needed.
		if (ds.getDialogIndex() != 9)
			return;
		switch (ds.getCommand()) {
		case 0: {
			CrossProbeDialog2 dlg = getCrossProbeDialog();
			dlg.setDialogState(ds);
		}
			break;
		default:
			break;
		}
	}

	/**
	 * Sets the cross probing state for all the files that are in collaboration. File can be identified from the identical ClbBeanID.
	 * @param cbeans
	 *            collaboration bean ids :: Files ids for which cross probing states to be enabled or disabled
	 * @param states
	 *            cross probing states for the corresponding files.
	 */
	private void applyRemoteCrossProbeStates(ClbBeanID[] cbeans, boolean[] states) {
		VueFrame[] allFrames = getAllFrames();
		Vector localFramesVector = new Vector();
		Vector localProbeStateVector = new Vector();
		for (int i = 0; i < allFrames.length; i++) {
			VueBean activeBean = allFrames[i].getActiveView().getCurrentBean();
			CollaborationBean clbBean = null;
			if (activeBean != null) {
				clbBean = activeBean.getCollaborationBean();
			}
			if (clbBean != null) {
				for (int j = 0; j < cbeans.length; j++) {
					// Frames are matched by ClbBeanID; ids with no local frame are ignored, and a
					// frame takes the first matching state.
					if (clbBean.getClbBeanID().equals(cbeans[j])) {
						localFramesVector.addElement(allFrames[i]);
						localProbeStateVector.addElement(new Boolean(states[j]));
						break;
					}
				}
			}
		}
		VueFrame[] localFrames = new VueFrame[localFramesVector.size()];
		boolean[] localProbeStates = new boolean[localFramesVector.size()];
		for (int i = 0; i < localFramesVector.size(); i++) {
			localFrames[i] = (VueFrame) localFramesVector.elementAt(i);
			localProbeStates[i] = ((Boolean) localProbeStateVector.elementAt(i)).booleanValue();
		}
		// The matching finishes before any state is applied.
		for (int i = 0; i < localFrames.length; i++) {
			localFrames[i].setCrossProbeEnabled(localProbeStates[i]);
		}
	}

	/**
	 * Sets the state of the CP menu based on Model events.
	 * @param event
	 *            model event
	 */
	@Override
	public void onModelEvent(VueModelEvent event) {
		switch (event.getType()) {
			case 5:
				if (event.getArgument() == VueEntityAttributes.ATTRIB_IMPORTED_MODELS) {
					setEnabledByCurrentState();
				}
				break;
			case 9:
				// A selection from another source resets the dialog's occurrences before the event
				// is forwarded; a local selection keeps them.
				if (!"local_select".equals(event.getArgument())) {
					// if not from local selection, then need to start from a blank slate.
					Object listener = getFrameListener(getFrame());
					if (listener != null && listener instanceof CrossProbeDialog2) { // is Cross Probe Dialog open?
						((CrossProbeDialog2) listener).clearOccurrences();
					}
				}
				//fall-through
			case 12:
				if (!"local_select".equals(event.getArgument())) { // excluding local_select, which may not initiate from a currently loaded page in the cross probe dialog
					forwardModelEvent(getPerformer(), event);
				}
				break;
			case 33:
				// Shows the Cross Probe Dialog on lock and closes it on unlock.
				Boolean locking = (Boolean) event.getArgument();
				Object listener = getFrameListener(getFrame());
				if (locking.booleanValue()) {
					// lock received.
					if (listener == null) {
						// there is no Cross Probe Dialog, need to create the dialog and set up its defaults.
						Job job = new Job("Set Cross Probe Listener") {
							@Override
							public void doWork() {
								// Runs as a job; no dialog is created when the page has no design.
								// A missing design info counts as no design.
								EDADesignInfo designInfo = getPerformer().getEDADesignInfo();
								if (designInfo == null || !designInfo.getDesigns().hasMoreElements()) {
									// Don't show the dialog if no design is identified.
									return;
								}
								CrossProbeDialog2 dlg = getCrossProbeDialog();
								VueFrame parentFrame = getFrame().getParentFrame();
								// The new dialog is synced to the parent frame's page, but only
								// when the parent cross-probes and has design data.
								if (parentFrame != null && parentFrame.isCrossProbeEnabled()) {
									VueBean vueBean = parentFrame.getActiveVueBean();
									if (vueBean.getEDADesignInfo() != null) {
										dlg.syncPage(vueBean);
									}
								}
							}
						};
						getPerformer().getRootJobGroup().add(job);
					}
				} else {
					// unlock received.
					if (listener != null && listener instanceof CrossProbeDialog2) {
						// The frame property is cleared before close, so later lookups never find
						// a closed dialog.
						setFrameListener(getFrame(), null); // clear listener
						CrossProbeDialog2 cp = (CrossProbeDialog2) listener;
						cp.close();
					}
				}
				// Lock and unlock both change what is shown, so the states are broadcast again.
				broadcastCrossProbeState();
				break;
			default:
				break;
		}
	}

	/**
	 * Gets the crossprobe dialog from the frame props else returns a new instance.
	 * @return cross probe dialog.
	 */
	private CrossProbeDialog2 getCrossProbeDialog() {
		CrossProbeDialog2 cp = null;
		Object listener = getFrameListener(getFrame());
		if (listener != null && listener instanceof CrossProbeDialog2) {
			cp = (CrossProbeDialog2) listener;
		} else {
			String docName = getPerformer().getFileInfo().getDocName();
			// Keeps only the part after the last separator for the title. For example, "a/b/c.brd"
			// gives "c.brd", and a name without a separator is left whole.
			int index = docName.lastIndexOf(File.separator);
			String shortDocName = docName.substring(index + 1);
			cp = new CrossProbeDialog2(getFrame(), shortDocName);
			// The frame property "Cross Probe Listener" is the only registry of the dialog; it is
			// stored before show so other handlers can find it.
			setFrameListener(getFrame(), cp); // set as listener
			cp.setLocked(isInClbModeAndViewLocked());
			cp.show();
		}
		return cp;

	}

	/**
	 * Gets the Cross Probe Listener set as a frame property to the input frame.
	 * @param frame
	 *            frame
	 * @return cross probe listener
	 */
	private Object getFrameListener(VueFrame frame) {
		return frame.getFrameProperty("Cross Probe Listener");
	}

	/**
	 * Sets the Cross Probe Listener set as a frame property to the input frame.
	 * @param frame
	 *            frame
	 * @param listener
	 *            cross probe listener to be set
	 */
	private void setFrameListener(VueFrame frame, Object listener) {
		frame.setFrameProperty("Cross Probe Listener", listener);
	}

	/**
	 * Forwards the model event to the crossprobed frames. Restricts the forwarding within the spawned hierarchy.
	 * @param sourceBean
	 *            source vue bean
	 * @param mevent
	 *            model event to be forwarded
	 */
	private void forwardModelEvent(VueBean sourceBean, VueModelEvent mevent) {
		VueFrame currentFrame = getFrame();
		// Forwarding reaches the direct parent and the children only, not siblings or further
		// ancestors.
		forwardModelEventToFrame(currentFrame.getParentFrame(), sourceBean, mevent);
		VueFrame[] childFrames = currentFrame.getChildFrames();
		for (int i = 0; childFrames != null && i < childFrames.length; i++) {
			forwardModelEventToFrame(childFrames[i], sourceBean, mevent);
		}
	}

	/**
	 * Forwards the model event. The model is forwarded to the input frame if and only if the frame has cross-probing enabled and the listener is defined for that frame.
	 * @param targetFrame
	 *            target vue frame
	 * @param sourceBean
	 *            source vue bean
	 * @param mevent
	 *            model event to be forwarded
	 */
	private void forwardModelEventToFrame(VueFrame targetFrame, VueBean sourceBean, VueModelEvent mevent) {
		if (targetFrame == null || !targetFrame.isCrossProbeEnabled()) {
			return;
		}
		Object listener = getFrameListener(targetFrame);
		if (listener != null && listener instanceof CrossProbeDialog2) {
			CrossProbeDialog2 cp = (CrossProbeDialog2) listener;
			cp.handleModelEvent(sourceBean, mevent);
		}
	}
}
