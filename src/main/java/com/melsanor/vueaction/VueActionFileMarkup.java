package com.melsanor.vueaction;

import com.melsanor.collaboration.CollaborationBean;
import com.melsanor.core.DocID;
import com.melsanor.core.MarkupPolicy;
import com.melsanor.core.Property;
import com.melsanor.core.ViewState;
import com.melsanor.core.ViewState3D;
import com.melsanor.gui.CButton;
import com.melsanor.gui.CStatusBar;
import com.melsanor.gui.GUIFactory;
import com.melsanor.job.Job;
import com.melsanor.markupbean.Markup;
import com.melsanor.markupbean.MarkupBean;
import com.melsanor.markupbean.MarkupEntity;
import com.melsanor.markupbean.MarkupLayer;
import com.melsanor.markupbean.event.MarkupEvent;
import com.melsanor.markupbean.event.MarkupEventListener;
import com.melsanor.mrkaction.MarkupActions;
import com.melsanor.mrkaction.MrkActionFileMarkup;
import com.melsanor.mrkaction.dialogs.MarkupSelectionDialog;
import com.melsanor.util.Messages;
import com.melsanor.util.Resources;
import com.melsanor.util.UrlUtil;
import com.melsanor.vuebean.event.VueEvent;
import com.melsanor.vuebean.event.VueViewListener;
import com.melsanor.vueframe.AttributeSet2;
import com.melsanor.vueframe.MarkupVueFrame;
import com.melsanor.vueframe.markup.ViewStateTable;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.ActionEvent;
import java.text.MessageFormat;
import java.util.Vector;

import javax.swing.JOptionPane;

/**
 * Opens and creates markups for the current document and shows a
 * status bar button while markups exist.
 */
public class VueActionFileMarkup extends VueActionMultiMenu implements MarkupEventListener, MarkupActions, VueViewListener {
	
	/**
	 * Choice indexes match the positions in menuKeys and menuLabels, so reordering either array
	 * changes which branch choiceAction takes.
	 */
	private static final int CHOICE_NEW = 0;
	private static final int CHOICE_OPEN = 1;
	private static final int CHOICE_NEW_MARKUP = 2;
	
	private CButton statusButton = null;	
	private String iconName = "";
	/**
	 * Index 0 is the tool tip shown before markups are listed, index 1 the one shown after the
	 * markup list refresh event.
	 */
	private String[] toolTips = { "", ""};
	private final static String menuKeys[] = { 
			"FILE_MARKUP", "FILE_MARKUP_OPEN", "FILE_MARKUP_NEW_MARKUP" }; 
	private final static String menuLabels[] = { 
			"New", "Open", "NewMarkup" }; 

	/**
	 * Set on file event 4 and consumed once by MarkupRefreshJob, so auto-open runs at most once
	 * per such event.
	 */
	boolean pendingMarkupOpen = false;
	/**
	 * Time in milliseconds of the last file event 1 or 18; -1 means no markup refresh is pending
	 * for the current view.
	 */
	private long lastViewTime = -1;

	public VueActionFileMarkup() {
		// No parent relationship is passed; the three menu arrays drive the dropdown entries.
		super( null, null, menuKeys, menuLabels);
		setCheckboxes(false);
		setExclusion(false);
		setMarkupListener(true);
		setViewListener(true);
		
		// statusbar button
		loadButtonResources();
	}

	public void register() {
		super.register();
		if (getMarkupBean() != null) {
			// The broadcaster listener is only added when a markup bean already exists; later
			// additions happen in onMarkupEvent.
			getFrame().getMarkupBroadcaster().addMarkupEventListener(this);
		}		
	}
	
	public void unregister() {
		super.unregister();
		getFrame().getMarkupBroadcaster().removeMarkupEventListener(this);
	}
	
	/**
	 * Adds status panel button.
	 */
	public void addViewToContext(Object view, String context) {
		super.addViewToContext(view, context);
		
		if (view instanceof CStatusBar) {
			// The button is created once and reused, so adding the action to several status bars
			// shares one button instance.
			if (statusButton == null) {
				registerContext(view);
				statusButton = GUIFactory.createButton();
				statusButton.addActionListener(this);
				setupAbstractButton(statusButton, null, iconName, toolTips[0]);
				// Starts hidden; enableAll shows it only once the document has markups.
				setStatusButtonVisible(false);
			}
			((CStatusBar) view).add(statusButton);
		}
		
		// Always disabled on attach; the file and view events re-enable it once a document state
		// is known.
		setEnabled(false);
		
	}
	
	/**
	 * Removes the status panel button.
	 */
	public void removeViewFromContext(Object view) {
		super.removeViewFromContext(view);
		if (view instanceof CStatusBar) {
			((CStatusBar) view).remove(statusButton);
			// Cleared so a later addViewToContext builds a fresh button instead of reusing a
			// removed one.
			statusButton = null;
		}
	}
		
	/**
	 *  Load button resource bundle strings (icon name and initial tool tip)
	 *  A second tool tip string is loaded and held for use when document contains markups
	 */
	private void loadButtonResources() {
		// The resource string holds three parts in order: icon name, tool tip without markups,
		// tool tip with markups.
		StringBuffer sb = loadResourceStringBuffer("RED_LIGHT");
		iconName = Resources.nextPart(sb);
		toolTips[0] = Resources.nextPart(sb);
		toolTips[1] = Resources.nextPart(sb);
	}	

	/**
	 * Checks for Markup availability. Not every file may be used with Markup.
	 * <ul>
	 *    <li>the file must support Markup
	 *    <li>the product must allow Markup
	 *    <li>a file must be loaded
	 * </ul>
	 * 
	 * @return true if it's possible to show Markups
	 */
	private final boolean isMarkupAvailable() {
		if (!AttributeSet2.isMarkupSupported(getPerformer())) {
			return false;
		}

		// only PRO will have markups!
	   if (!getProduct().isOption9()) {
	   	return false;
		}
	    
		// a file must be loaded
		return getPerformer().getDocID() != null;
	}
	
	/**
	 * Extracts the markup children from the document's markup property.
	 *
	 * @return markup properties or null
	 */
	protected Property[] getMarkups() {
		Property markupRoot = getPerformer().getMarkupProperty();
		if( markupRoot != null ) {
			// Returns null when no markup root exists; callers treat null as "no markups" for the
			// status button.
			return markupRoot.getChildrenWithName( "Markup" );
		} else {
			return null;
		}
	}
	
	/**
	 * Returns the markup property of the current document without forcing a reload.
	 */
	private Property getExistingMarkupProperty() {
		return getPerformer().getMarkupProperty(false, false);
	}
		
	/**
	 * Asks the controller to save modified markups.
	 * 
	 * @return true if the caller may proceed
	 */
	private final boolean saveModifiedMarkups3() {
		return getFrame().getVueController().saveModifiedMarkups();
	}
	
	/**
	 * @return true if we are currently within a collaboration session
	 */
	private boolean isInCollaborationSession() {
		CollaborationBean clbBean = getPerformer().getCollaborationBean();
		// A null collaboration bean is treated as not in session.
		return (clbBean != null) && (clbBean.isInSession() == true);	
	}
	
	/**
	 * Confirmation dialog with a client's popup.
	 * 
	 * @param message - displayed message
	 * @return true if user confirmed action
	 */
	private boolean confirmAction(String message) {
		int result = GUIFactory.createOptionPane().showConfirmDialog(getPerformersGraphicSource(), message, 
			Resources.loadFrameString("JVUE_SHORTNAME"), JOptionPane.YES_NO_OPTION);
		return result == JOptionPane.YES_OPTION;
	}
	
	/**
	 * {@inheritDoc}
	 * 
	 * Special version that handles collaboration scenarios. If in collaboration
	 * mode, lets the user select a markup to merge with the current model.
	 */
	public void unrecognizedAction( ActionEvent e ) {
		// if the active document contains any non-saved markups, prompt
		// the user to save them first.
		if (saveModifiedMarkups3() == false) 
			return;
		
		// if we are in collaboration session, need to provide a selection
		// of markups to merge to the current model
		if (isInCollaborationSession() == true) {
			MarkupSelectionDialog msd = new MarkupSelectionDialog(getFrame(), this);
			Property markupProp = getExistingMarkupProperty();
			msd.setShowPreviousVersions(AttributeSet2.hasFlag(markupProp, "ShowPreviousVersions"));
			msd.setAllowImport(AttributeSet2.getFlag(markupProp, "AllowImport", true));
			msd.setAllowBrowse(AttributeSet2.getFlag(markupProp, "AllowBrowse", false));
			msd.setConsolidationEnabled(false);
			msd.setReadOnlyAllowed(true);
			msd.setMarkupProperty(markupProp);
			msd.show();
			
			if (msd.getResult() == false) {
				// cancel
				return;
			}
			
			Property[] sel = msd.getSelectedMarkups();
			// Only the first selected markup is used in collaboration mode.
			if (sel == null || sel.length <= 0) return;
			Property markup = sel[0];
			if (markup != null) {
				// isCreateNew true means open without merging; false asks for confirmation before
				// merging layers into the current markup.
				boolean merge = msd.isCreateNew();
				if (merge == false) {
					// confirm before merging the layers
					String name = AttributeSet2.getMarkupName(markup);
					if (confirmAction(MessageFormat.format(
						Resources.loadDialogString("CLB_MERGELAYERSMSG"), 
						new String[] {name})) == false) {
						return;
					}
				}
				getFrame().getVueController().openMarkupInClbMode(markup, merge);
			}					
		} else {
			// handle with the regular markup logic
			if (isMarkupAvailable() == true) {
				openSelectedMarkups(true);
			} else {
				// show message
				showWarningMessage(loadResourceString("ERROR_MRKP_NOT_AVAILABLE"));
			}
			// Non-collaboration path ends here; the collaboration path falls through to the method
			// end.
			return;			
		}
	}
	
	/**
	 * Handles actions from the drop down menu 'Open Markup' and 'New Markup'.
	 * 
	 * @param choice - dropdown menu item number
	 */
	public void choiceAction(int choice) {
		switch (choice) {
		case CHOICE_OPEN:
			// let the user select markups to open
			openSelectedMarkups(true);
			break;
			
		case CHOICE_NEW:
		case CHOICE_NEW_MARKUP:
			// With a bean already open a new markup is created directly; otherwise the new-markup
			// path also opens the markup view.
			if (getMarkupBean() != null) {
				// markup already open, create a new one
				getFrame().getVueController().createNewMarkup(getPerformer());
			} else {
				openSelectedMarkups(false);
			}
			break;
		default:
			break;
		}
	}
	
	/**
	 * Opens the markups the user selects, or a new markup.
	 * @param selMode true to select existing markups, false to create a new one
	 */
	private void openSelectedMarkups(boolean selMode) {
		if (getProduct().isOption9() == false) {
			final String message = loadResourceString("ERROR_MRKP_ONLYPRO");
			// Shown later on the UI thread so the message does not block the current action
			// handling.
			GUIFactory.createUtilities().invokeLater(
				new Runnable() {
					public void run() {
						showPlainMessage(message);
					}
				}
			);
			return;
		}
		
		// Markups can only be opened when the active view is a markup frame; other views return
		// silently.
		if (!(getFrame().getActiveView () instanceof MarkupVueFrame)) {
		    return;
		}
		Property markupProp = getPerformer().getMarkupProperty(true, false);
		boolean readWrite = isMarkupEditable(markupProp);
		
		Object[] retVal = null;
		if (selMode == false) {
			// new markup, just create an object
			if (readWrite == true) {
				// A new markup is opened as an empty layer array with no master, the same
				// two-element shape the selection dialog returns.
				retVal = new Object[] {new Property[0], null};
			} else {
				Messages.error("New markups are not allowed ...");
			}
		} else {
			retVal = MrkActionFileMarkup.getSelectedMarkups(getFrame(), this, markupProp);
		}
		
		if (retVal == null) {
			return;
		}
		// Only a two-element result (layers, master) is accepted; any other length is ignored.
		if (retVal.length == 2)		{
			Property[] selectedLayers = (Property[])retVal[0];
			Property selectedMaster = (Property)retVal[1];
			queueOpenMarkups(selectedLayers, selectedMaster);
		}
	}
	
	/**
	 * Enqueue an open markups job.
	 * 
	 * @param layers - array of layer properties that should be opened
	 * @param master - the master layer or null if not known
	 */
	private void queueOpenMarkups(final Property[] layers, final Property master) {
		// Opening runs as a job on the performer's job group, off the calling thread.
		getPerformer().getRootJobGroup().add(new Job() {						
			public void doWork() {
				try {					
					Messages.debugMsg(20,"Opening markups");
					VueActionFileMarkup.this.getFrame().getVueController().openMarkups(layers, master, true);
					MarkupBean mkpb = VueActionFileMarkup.this.getMarkupBean();
					if (mkpb != null) {
						Messages.debugMsg(20,"Selection notify...");
						// Notifies selection after opening so listeners see the newly opened
						// markup state.
						mkpb.selectionNotify();
						Messages.debugMsg(20,"Selection notify done");
					}
				} catch (Throwable t) {
					// Any failure, including errors, is logged instead of propagated, so a failed
					// open does not stop the job group.
					Messages.msg("Failed to open markups ", t);					
				}
			}
		});		
	}
	
	/**
	 * Auto opens markups as instructed by the policy.
	 * 
	 * @param candates - array of markups to consider opening
	 */
	void autoOpenMarkups(Property[] candates) {
		if (candates == null)  {
			return;
		}
		Vector autoOpenList = new Vector();
		MarkupPolicy policy = getPerformer().getController().
				getMarkupPolicy(false);
		for (int i = 0; i < candates.length; i++) {
			try {
				boolean add = false;
				// With an AutoOpenMarkup policy each markup is checked by document name; without
				// one only markups whose CSI_MarkupType is "master" (any case) are opened.
				if (policy != null && 
						policy.containsAction("AutoOpenMarkup") == true) {
					add = isAutoOpenAllowed(policy, candates[i]);
				} else {
					// default: open master markups
					add = (candates[i].getSinglePropertyValue("CSI_MarkupType")).
						equalsIgnoreCase("master");
				}
				if (add == true) {
					autoOpenList.addElement(candates[i]);
				}
			} catch (Exception e) {
				// ignore
			}
		}
		
		if (autoOpenList.size() > 0) {
			Property[] autoOpenArr = new Property[autoOpenList.size()];
			autoOpenList.copyInto(autoOpenArr);
			// Master is passed as null because auto-opened markups are chosen from the policy, not
			// a user's master selection.
			queueOpenMarkups(autoOpenArr, null);
		}
	}
	

	/**
	 * Checks the policy to see if the markup is allowed to auto-open.
	 * 
	 * @param policy - policy bean
	 * 
	 * @param markExt - markup property
	 */
	private boolean isAutoOpenAllowed(MarkupPolicy policy, Property markExt) {
		// Defaults to allowed when no policy is given.
		boolean allowed = true;
		if (policy != null) {
			allowed = policy.isActionAllowed(
					"AutoOpenMarkup", 
					markExt.getSinglePropertyValue("CSI_DocName"));
		}
		return allowed;
	}


	public Property getMarkupProperty() {
		return getMarkupProperty( false );
	}
	
	/**
	 * @see com.melsanor.mrkaction.MarkupActions#getMarkupProperty(boolean)
	 */
	public Property getMarkupProperty( boolean force ) { 
		return getPerformer().getMarkupProperty(force); 
	}
	
	/**
	 * @see com.melsanor.mrkaction.MarkupActions#deleteMarkups(java.awt.Component, com.melsanor.core.Property[], boolean)
	 */
	public Property deleteMarkups( Component parent, Property [] sels, boolean consolidate ) {
		MrkActionFileMarkup.deleteMarkups(parent, getPerformer(), sels);
		// Return the property from the callbacks
		return refreshMarkupProperty(consolidate);
	}
	
	/**
	 * Reloads the cached markup property.
	 */
	private Property refreshMarkupProperty( boolean consolidate ) {
		// update cached markup property
		getPerformer().getMarkupProperty( true, false );
		// Return the property from the callbacks
		return getMarkupProperty( consolidate );
	}

	/**
	 * Shows/hides the status panel button.
	 * 
	 * @param flag if true button is visible
	 */
	private final void setStatusButtonVisible(final boolean flag) {
		GUIFactory.getUtilities().invokeLater(new Runnable() {
			public void run() {
				// Skips the update when the visibility already matches, avoiding needless
				// relayouts.
				if(statusButton != null && statusButton.isVisible() != flag) {
					statusButton.setVisible(flag);
					// force relayout
					Container parent = ((Component)statusButton).getParent();
					if(parent != null) {
						// The status bar does not resize itself on visibility change, so its
						// parent is revalidated.
						parent.validate();
					}
				}
			}
		});
	}

	/**
	 * @see com.melsanor.vueaction.VueAction#onViewEvent(com.melsanor.vuebean.event.VueEvent)
	 */
	public void onViewEvent(VueEvent ev) {
		switch(ev.getEvent()) {			
		// View event 3011 refreshes only if more than 10000 ms passed since the file event; e.g.
		// 4000 ms after it the refresh is skipped and retried on a later event.
		case 3011:
			if (lastViewTime >= 0) {
				if (System.currentTimeMillis() - lastViewTime <= 10000) {
					// less than 10 seconds, don't refresh the markup property
					return;				
				}
			}
			// fall through
		case 3012:
			// Refresh runs once per file event; lastViewTime is reset to -1 so repeated view
			// events do nothing.
			if (lastViewTime == -1) {
				return;
			}			
			lastViewTime = -1;
			
			DocID did = getPerformer().getDocID();
			DocID parentDocID = did.getParent();
			// A read-only document inside a package file keeps the action disabled and gets no
			// markup refresh.
			if (parentDocID != null && parentDocID.isPackageFile() == true 
					&& UrlUtil.isReadOnlyUrl(did.getOriginalUrl())) {
				setEnabled(false);
				return;
			}			
			getPerformer().getRootJobGroup().add(new MarkupRefreshJob(this, "Get Markup Property"));
			break;
		}
		super.onViewEvent(ev);
	}
	
	/**
	 * @see com.melsanor.vueaction.VueAction#onFileEvent(com.melsanor.vuebean.event.VueEvent)
	 */
	public void onFileEvent(VueEvent ev) {
		if (getPerformer() == null) return;
		// File type 0 disables the action without touching the status button or refresh timer.
		boolean bApplet = getPerformer().getFileType() == 0;
		switch(ev.getEvent()) {
		case 1:
		case 18: 
			if (bApplet) {
				setEnabled(false);
			} else {
				setEnabled(false);
				setStatusButtonVisible(false);
				// Starts the refresh window checked by onViewEvent.
				lastViewTime = System.currentTimeMillis();
			}
			break;	
		case 4: 
			pendingMarkupOpen = true;
			break;
		case 6: 
		case 16:	
		case 19: 
			setEnabled(false);
			setStatusButtonVisible(false);
			break;
		}
	}
	
	/**
	 * Handles communication from the markupbroadcaster. Sent when opening and closing markups. 
	 * 
	 * @param ev - event causing update of markup list
	 */
	public void onMarkupEvent(VueEvent ev) {
		// markup list refresh event sets the tool tip
		if ((ev.getEvent() == 12000) && (statusButton != null)) {
			statusButton.setToolTipText(toolTips[1]);
			MarkupBean mkpb = getMarkupBean();
			if (mkpb != null) {
				// Removing before adding keeps exactly one broadcaster registration for this
				// listener.
				getFrame().getMarkupBroadcaster().removeMarkupEventListener(this);
				getFrame().getMarkupBroadcaster().addMarkupEventListener(this);
			}
		}
		
		// markup removal event resets the tool tip
		if ((ev.getEvent() == 12001) && (statusButton != null)) {
			// remove and re-set listener
			statusButton.removeActionListener(this);			
			statusButton.addActionListener(this);			
			statusButton.setToolTipText(toolTips[0]);			
			MarkupBean mkpb = getMarkupBean();
			if (mkpb != null) {				
				getFrame().getMarkupBroadcaster().removeMarkupEventListener(this);
			}		
			setEnabledByCurrentState();
		}
	}

	/**
	 * @see com.melsanor.markupbean.event.MarkupEventListener#onMarkupEvent(com.melsanor.markupbean.event.MarkupEvent)
	 */
	public void onMarkupEvent(MarkupEvent ev) {
		switch(ev.getEvent()) {
		case 11:
		case 12:
		case 16:
			setEnabledByCurrentState();
			break;		
		case 23: 
			// Update the current markup's display state for entities with walkthrough view states.
			if (getMarkupBean() != null) {
				// Only a Boolean TRUE property counts as walkthrough; null or anything else is
				// treated as false.
				boolean walkthrough = Boolean.TRUE.equals(getMarkupBean().getProperty("WALKTHROUGH"));
				setEntityDisplayability(getMarkupBean().getActiveMarkup(), walkthrough);
			}
	      break;
  }
		
	}

	/**
	 * @return feature id for permissions
	 */
	protected int getFeature() {
		return 15;
	}

	/** 
	 * disabled while a conflicting operation is performed
	 */
	protected void onConflictOpPerforming(int event) {
		setEnabled(false);
		// Only a visible status button is disabled, and only a visible one is re-enabled
		// afterwards.
		if (statusButton != null && 
				statusButton.isVisible() == true) {
			statusButton.setEnabled(false);
		}
	}
	
	/** 
	 * enable state restored
	 */
	protected void onConflictOpPerformed(int event) {
		setEnabledByCurrentState();
		if (statusButton != null && 
				statusButton.isVisible() == true) {
			statusButton.setEnabled(true);
		}
	}
		
	/**
	 * Delegate to the controller
	 */
	public Property getProperty(Property extentions) {
		return getPerformer().getController().getProperty(extentions);
	}

	/**
	 * Delegate to the controller
	 */
	public Property getProperty(String extentions) {
		return getPerformer().getController().getProperty(extentions);
	}

   /**
    *  Turns the item on or off.
    */
	protected void enableAll() {	
		// enable dropdowns if markups are available
		Property[] markups = getMarkups();
		if (isMarkupAvailable()) {
			boolean enabled = isMarkupEditable(getMarkupProperty());
			
			setEnabledChoice(CHOICE_NEW, enabled);
			setEnabledChoice(CHOICE_NEW_MARKUP, enabled);
			setEnabledChoice(CHOICE_OPEN, true);
		} else {
			setEnabled(false);
		}
		
		// the status panel button must be visible if markup exists.
		setStatusButtonVisible(markups != null);
	}

	/**
	 * Checks if markup property can be saved in file.
	 * 
	 * @param mprop - property to query
	 * @return true if markup can be updated
	 */
	private boolean isMarkupEditable(Property mprop) {
		boolean enabled = AttributeSet2.isMarkupWritable(mprop);
		if (enabled) {
			DocID did = getPerformer().getDocID();
			// For package files markups are editable only when the original URL is a writable
			// local file.
			if (did.isPackageFile()) {
				String url = did.getOriginalUrl();
				if (!getPerformer().getController().isWriteableLocalFile(url)) {
					enabled = false;
				}
			}
			
			// Outside the task-oriented UI an already open markup blocks creating or editing
			// another.
			if (getMarkupBean() != null && !getFrame().isTaskOrientedUI()) {
				enabled = false;
			}
		}
		return enabled;
	}

	/**
	 * Iterates all entities in all layers of markup, and hides the entities.
	 * Doesn't doRefresh() the VueBean that currently has this Markup as the
	 * active markup, if there is one. Somebody else should do this.
	 * 
	 * @param markup The markup to hide contained entities
	 */
	public static void hideEntities( Markup markup ) {
		// set the layers as not visible
		MarkupLayer[] mrkLayers = markup.getLayers();
		for( int i = 0; i < mrkLayers.length; i++ ) {
			// set the contained entities as not visible:
			MarkupEntity[] mrkEntities = mrkLayers[i].getEntities();
			for( int j = 0; j < mrkEntities.length; j++ ) {
				mrkEntities[j].setDisplayable( false );
			}
		}
	}

	/**
	 * Iterates all entities in all layers of the given markup.
	 *
	 * An entity is displayed if the isWalkthrough() flag of its 3D view state
	 * matches the input flag. Entities without a 3D view state are displayed
	 * only if the input flag is false.
	 * 
	 * Doesn't doRefresh() the VueBean that currently has this Markup as the
	 * active markup -- somebody else should do this.
	 * 
	 * Nothing changes if the markup has no ViewStateTable.
	 */
	public static void setEntityDisplayability( Markup markup, boolean walkthrough ) {

		// Without a view state table the entities keep their current displayability.
		ViewStateTable vsTable = (ViewStateTable) markup.getUserData( "ViewState" );
		if( vsTable == null ) {
			return;
		}

		MarkupLayer[] layers = markup.getLayers();
		for( int i = 0; i < layers.length; i++ ) {
			MarkupEntity[] entities = layers[i].getEntities();
			for( int j = 0; j < entities.length; j++ ) {
				MarkupEntity entity = entities[j];
				Integer viewStateId = entity.getUserDataInteger( "ViewState" );
				ViewState vs = vsTable.getState( viewStateId );
				// Entities with no 3D view state count as non-walkthrough, so they show only when
				// walkthrough is false.
				boolean isWalkthough = (vs instanceof ViewState3D) ? ((ViewState3D) vs).isWalkthrough() : false;
				entity.setDisplayable( walkthrough == isWalkthough );
			}
		}
	}
}
