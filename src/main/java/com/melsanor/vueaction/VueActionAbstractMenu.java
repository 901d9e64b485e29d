package com.melsanor.vueaction;

import com.melsanor.collaboration.CollaborationBean;
import com.melsanor.collaboration.event.CollaborationEvent;
import com.melsanor.collaboration.event.CollaborationEventListener;
import com.melsanor.dialogs.ActionCallback;
import com.melsanor.dialogs.VueDialog;
import com.melsanor.gui.CIcon;
import com.melsanor.gui.GUIFactory;
import com.melsanor.vueframe.CompareFrame;
import com.melsanor.vuebean.VueBean;
import com.melsanor.vuebean.event.VueEvent;
import com.melsanor.vuebean.event.VueFileListener;
import com.melsanor.vuebean.event.VueMarkupListener;
import com.melsanor.vuebean.event.VueModelEvent;
import com.melsanor.vuebean.event.VueModelListener;
import com.melsanor.vuebean.event.VueViewListener;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * VueActionAbstractMenu is the abstract class for actions from menus. It
 * always listens to file events and, as enabled by its setters, to markup,
 * view, model and collaboration events.
 * <p>
 * A key feature for actions from menus is to update the enabled state of the
 * action according to current operation. Most updating jobs are done in methods
 * in this class (onXXX methods in this class). In fact, most methods have
 * default implementations by this class. But there are a few methods left for
 * concrete implementation by sub-classes.
 */
public abstract class VueActionAbstractMenu extends AbstractVueAction implements CollaborationEventListener, VueFileListener,
		VueMarkupListener, VueModelListener, VueViewListener, ActionListener {
	
	/**
	 * The four flags are read only by addEventListeners and removeEventListeners, so they must be
	 * set before register() and left unchanged until unregister(), or a listener is added and
	 * never removed, or removed without being added.
	 */
	private boolean markupListenerEnabled = false;
	private boolean viewListenerEnabled = false;
	private boolean modelListenerEnabled = false;
	private boolean collaborationListenerEnabled = false;
	
	/**
	 * Return the state of active state of ViewListener
	 * 
	 * @return boolean
	 */
	protected final boolean isViewListener() {
		return viewListenerEnabled;
	}
	
	/**
	 * Return the state of active state of MarkupListener
	 * 
	 * @return boolean
	 */
	protected final boolean isMarkupListener() {
		return markupListenerEnabled;
	}
	
	/**
	 * Return the state of active state of ModelListener
	 * 
	 * @return boolean
	 */
	protected final boolean isModelListener() {
		return modelListenerEnabled;
	}
	
	/**
	 * Enable or disable the listening of view events
	 * 
	 * @param enabled
	 *            boolean value of enabling state
	 */
	protected final void setViewListener(boolean enabled) {
		viewListenerEnabled = enabled;
	}
	
	/**
	 * Enable or disable the listening of markup events
	 * 
	 * @param enabled
	 *            boolean value of enabling state
	 */
	protected final void setMarkupListener(boolean enabled) {
		markupListenerEnabled = enabled;
	}
	
	/**
	 * Enable or disable the listening of model events
	 * 
	 * @param enabled
	 *            boolean value of enabling state
	 */
	protected final void setModelListener(boolean enabled) {
		modelListenerEnabled = enabled;
	}
	
	/**
	 * Enable or disable the listening of collaboration events
	 * 
	 * @param enabled
	 *            boolean value of enabling state
	 */
	protected final void setCollaborationEventListener(boolean enabled) {
		// Unlike the other three flags this one has no getter; it only decides whether register()
		// subscribes to the collaboration broadcaster.
		collaborationListenerEnabled = enabled;
	}
	
	/**
	 * Perform the action. Specific functions should be performed in this method
	 * by the action. {@link #invoke(String)} calls this method too.
	 * 
	 * @param e
	 *            ActionEvent
	 */
	@Override
	public abstract void actionPerformed(ActionEvent e);
	
	/**
	 * Invoke the action without a user interface event. Sub-actions are not
	 * supported; a non-null sub-action causes an IllegalArgumentException.
	 * 
	 * @param subActionstr
	 *            the string expression of sub action
	 */
	@Override
	public void invoke(String subActionstr) {
		
		// Any non-null value, including an empty string, is rejected; only a null sub-action runs
		// the action.
		if (subActionstr != null) {
			throw new IllegalArgumentException("Sub-actions are not defined for this action "
					+ getClass().getName() + " (sub-action " + subActionstr + " specified).");
		}
		
		// The synthetic event has this action as source and the command "invokeAction", so
		// actionPerformed can tell a programmatic call apart from a menu click.
		actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, "invokeAction"));
		
	}
	
	/**
	 * Set the enabled state of the action according to a given boolean value
	 * 
	 * @param enabled
	 *            the enabled state of action
	 */
	protected abstract void setEnabled(boolean enabled);
	
	/**
	 * The method called for update action menu when a file event is received
	 * 
	 * @param event
	 *            the file event
	 */
	@Override
	public void onFileEvent(VueEvent event) {
		// Codes 1 and 18 re-evaluate the enabled state through the collaboration check, while 6,
		// 16 and 19 disable unconditionally; any other file event leaves the state as it is.
		switch (event.getEvent()) {
		case 1:
		case 18:
			setEnabledByCurrentState();
			break;
		case 6:
		case 16:
		case 19:
			setEnabled(false);
			break;
		}
	}
	
	/**
	 * Enables without consulting isInClbModeAndViewLocked, so a locked collaboration view is not
	 * respected here.
	 */
	protected void viewActivated() {		
		setEnabled(true);		
	}
	
	/**
	 * The method called for update action menu when a view event is received
	 * 
	 * @param event
	 *            the view event
	 */
	@Override
	public void onViewEvent(VueEvent event) {
		// Only code 4000, the event built by notifyOperationChanged, is handled; it arrives only
		// if setViewListener(true) was called before register().
		switch (event.getEvent()) {
		case 4000:
			onOperationChanged(event);
			break;
		}
	}
	
	/**
	 * The method called for update action menu when a markup event is received
	 * 
	 * @param event
	 *            the markup event
	 */
	@Override
	public void onMarkupEvent(VueEvent event) {
		// Markup codes 12000 and 12001 re-run the collaboration check; they arrive only when
		// setMarkupListener(true) was set before register().
		switch (event.getEvent()) {
		case 12000:
		case 12001:
			setEnabledByCurrentState();
			break;
		}
	}
	
	/**
	 * The method called for update action menu when a model event is received
	 * 
	 * @param event
	 *            the model event
	 */
	@Override
	public void onModelEvent(VueModelEvent event) {
	}
	
	/**
	 * The method called for update action menu when a collaboration event is
	 * received
	 * 
	 * @param event
	 *            the collaboration event
	 */
	@Override
	public void onCollaborationEvent(CollaborationEvent event) {
		// Codes 6, 7, 11 and 13 trigger a re-check of the lock state; other collaboration events
		// are ignored.
		switch (event.getEvent()) {
		case 6:
		case 7:
		case 11:
		case 13:
			setEnabledByCurrentState();
			break;
		}
	}
	
	/**
	 * Update the enabled state of the action according to current state. The
	 * default behavior is that setting enable to false when VueBean is in a
	 * collaboration session, is not the controller and the view is locked;
	 */
	protected void setEnabledByCurrentState() {
		
		// Disabled only when all three hold: in session, not the controller, and view locked;
		// every other combination goes through enableAll.
		if (isInClbModeAndViewLocked()) {
			setEnabled(false);
		} else {
			enableAll();
		}
	}
	
	/**
	 * Enable all the options in a menu
	 */
	protected void enableAll() {
		// Subclasses override this to enable individual menu entries instead of the whole action.
		setEnabled(true);
	}
	
	/**
	 * Test whether a collaboration session is active, this side is not the
	 * controller and the view is locked
	 * 
	 * @return boolean the result of looked page
	 */
	protected boolean isInClbModeAndViewLocked() {
		// A missing performer or collaboration bean counts as not locked, so the action stays
		// enabled outside collaboration.
		VueBean performer = getPerformer();
		if (performer != null) {
			CollaborationBean clbBean = performer.getCollaborationBean();
			if (clbBean != null) {
				if (clbBean.isInSession()) {
					boolean iAmAController = clbBean.isController();
					boolean iCanLockView = clbBean.isViewLocked();
					if (!iAmAController && iCanLockView) {
						return true;
					}
				}
			}
		}
		return false;
	}
	
	/**
	 * Test whether a collaboration session is active and this side is the
	 * controller
	 * 
	 * @return boolean the result of whether is in session as controller
	 */
	protected boolean isInClbModeAndController() {
		// Returns false rather than throwing when there is no performer or no collaboration bean.
		VueBean performer = getPerformer();
		if (performer != null) {
			CollaborationBean clbBean = performer.getCollaborationBean();
			if (clbBean != null) {
				if ((clbBean.isInSession()) && (clbBean.isController())) {
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * Test the current collaboration mode is enable and has been in a
	 * collaboration session
	 * 
	 * @return boolean the result of whether is in session
	 */
	protected boolean isInClbSession() {
		VueBean performer = getPerformer();
		if (performer != null) {
			CollaborationBean clbBean = performer.getCollaborationBean();
			if (clbBean != null) {
				return clbBean.isInSession();
			}
		}
		return false;
	}
	
	/**
	 * Test whether the active view of the frame is a compare view.
	 * 
	 * @return boolean
	 */
	protected boolean isInCompareMode() {
        // getFrame() is not null-checked here, unlike getPerformer() in the collaboration tests.
        return (getFrame().getActiveView() instanceof CompareFrame);
	}
	
	/**
	 * Get the feature for operation
	 * 
	 * @return int the value of feature for specific action
	 */
	protected int getFeature() {
		// -1 is the default feature for actions that take no part in conflict filtering;
		// ConflictOpFilter decides what it conflicts with.
		return -1;
	}
	
	/**
	 * Notify that an operation is changed/performed
	 * 
	 * @param phase
	 *            int the value of phase of operation
	 */
	public void notifyOperationChanged(int phase) {
		notifyOperationChanged(phase, getFeature());
	}
	
	/**
	 * Notify that an operation is changed/performed
	 * 
	 * @param phase
	 *            int the value of phase of operation
	 * @param feature
	 *            int the value of feature for specific action
	 */
	protected void notifyOperationChanged(int phase, int feature) {
		// The payload is an int[] of {phase, feature}; onOperationChanged reads it back by the
		// same index order, so both must change together.
		VueEvent e = new VueEvent(2, 4000, this, new int[] {
				phase, feature });
		// getPerformer() is not null-checked, so calling this with no performer throws a
		// NullPointerException.
		getPerformer().getVueEventBroadcaster().notifyListeners(e);
	}
	
	/**
	 * Respond to an operation changed event being fired
	 * 
	 * @param e
	 *            the event received
	 */
	protected void onOperationChanged(VueEvent e) {
		// Assumes every 4000 view event carries an int[] of at least two elements; another payload
		// throws ClassCastException or ArrayIndexOutOfBoundsException.
		int[] payload = (int[]) e.getParameter();
		int phase = payload[0];
		int feature = payload[1];
		// The event is also delivered to the action that sent it, so the filter's answer for a
		// feature against itself decides whether the sender reacts to its own notification.
		if (ConflictOpFilter.conflicts(feature, getFeature())) {
			// Phases 0 to 3 map to invoked, canceled, performing and performed; other values are
			// ignored.
			switch (phase) {
			case 0:
				onConflictOpInvoked(feature);
				break;
			case 1:
				onConflictOpCanceled(feature);
				break;
			case 2:
				onConflictOpPerforming(feature);
				break;
			case 3:
				onConflictOpPerformed(feature);
				break;
			}
		}
	}
	
	/**
	 * Give a signal that warn others an conflict operation is called
	 * 
	 * @param feature
	 *            int the value of feature for specific action
	 */
	protected void onConflictOpInvoked(int feature) {
	}
	
	/**
	 * Give a signal that warn others an conflict operation is canceled
	 * 
	 * @param feature
	 *            int the value of feature for specific action
	 */
	protected void onConflictOpCanceled(int feature) {
	}
	
	/**
	 * Give a signal that warn others an conflict operation is being performed
	 * 
	 * @param feature
	 *            int the value of feature for specific action
	 */
	protected void onConflictOpPerforming(int feature) {
		// Another conflicting operation is running, so this action stays disabled until the
		// performed phase arrives.
		setEnabled(false);
	}
	
	/**
	 * Give a signal that warn others an conflict operation is performed
	 * 
	 * @param feature
	 *            int the value of feature for specific action
	 */
	protected void onConflictOpPerformed(int feature) {
		// Goes back through the collaboration check rather than enabling outright, so a locked
		// view keeps the action disabled.
		setEnabledByCurrentState();
	}
	
	/**
	 * Register this action as a listener to file events and to the events
	 * enabled by the listener setters.
	 */
	@Override
	public void register() {
		// File events are always listened to; the other kinds depend on the flags at this moment.
		getFrame().getVueEventBroadcaster().addFileListener(this);
		addEventListeners();
	}
	
	/**
	 * Unregister the listeners and release the icon resources. This method is
	 * opposite with the register method
	 */
	@Override
	public void unregister() {
		getFrame().getVueEventBroadcaster().removeFileListener(this);
		removeEventListeners();
		// Icons are released only here, so the action should not be shown again after unregister
		// without re-creating them.
		releaseIconResources();
	}
	
	/**
	 * Add actions which shall be done when a Dialog is closing
	 * 
	 * @param dialog
	 *            The dialog which is to be closing
	 */
	public void addDialogListener(VueDialog dialog) {
		
		// Each call adds another callback, so calling it twice for the same dialog runs
		// onDialogClosing twice.
		dialog.addDialogListener(new ActionCallback() {
			@Override
			public void execute() {
				onDialogClosing();
			}
		});
		
	}
	
	/**
	 * When the dialog is closing and
	 * {@link #addDialogListener(VueDialog)} has been called, this method
	 * will be called. The default behavior is that do nothing.
	 */
	protected void onDialogClosing() {
	}
	
	/**
	 * Add the listener of events which controlled by the enablers to this
	 * action. After this methods, the action can receive event you added, and
	 * can perform enabling/unenabling in event handler.
	 */
	protected void addEventListeners() {
		if (markupListenerEnabled) {
			getFrame().getVueEventBroadcaster().addMarkupListener(this);
		}
		if (viewListenerEnabled) {
			getFrame().getVueEventBroadcaster().addViewListener(this);
		}
		if (modelListenerEnabled) {
			getFrame().getVueEventBroadcaster().addModelListener(this);
		}
		if (collaborationListenerEnabled) {
			getFrame().getClbEventBroadcaster().addCollaborationEventListener(this);
		}
	}
	
	/**
	 * Remove the listener of events which controlled by the enablers to this
	 * action. This method has opposite operations as the previous method of
	 * {@link #addEventListeners()}. After this methods, the action will not
	 * receive events you removed, and can not perform enabling/unenabling in
	 * event handler.
	 */
	protected void removeEventListeners() {
		if (markupListenerEnabled) {
			getFrame().getVueEventBroadcaster().removeMarkupListener(this);
		}
		if (viewListenerEnabled) {
			getFrame().getVueEventBroadcaster().removeViewListener(this);
		}
		if (modelListenerEnabled) {
			getFrame().getVueEventBroadcaster().removeModelListener(this);
		}
		if (collaborationListenerEnabled) {
			getFrame().getClbEventBroadcaster().removeCollaborationEventListener(this);
		}
	}
	
	/**
	 * Display a dialog that shows a message, with the performer as parent. The
	 * dialog comes from the option pane created by GUIFactory.
	 * 
	 * @param message
	 *            the other objects to be placed in the message area
	 * @param title
	 *            the title string for the dialog
	 * @param messageType
	 *            the type of message to be displayed:
	 *            <code>ERROR_MESSAGE</code>, <code>INFORMATION_MESSAGE</code>,
	 *            <code>WARNING_MESSAGE</code>, <code>QUESTION_MESSAGE</code>,
	 *            or <code>PLAIN_MESSAGE</code>
	 */
	protected void showMessageDialog(Object message, String title, int messageType) {
		
		GUIFactory.createOptionPane().showMessageDialog(getPerformer(), message, title, messageType);
		
	}
	
	/**
	 * Show an input dialog with a question message, with the performer's
	 * graphic source as parent.
	 * 
	 * @param title
	 *            the title string for the dialog
	 * @param message
	 *            the other objects to be placed in the message area
	 * @return the input of the user
	 */
	protected String showInputDialog(String title, String message) {
		
		// 3 is passed as the message type, the question type in the constant list above.
		return GUIFactory.createOptionPane().showInputDialog(getPerformersGraphicSource(), message,
				title, 3);
		
	}
	
	/**
	 * Show an option dialog with the option pane created by GUIFactory.
	 * 
	 * @param parentComponent
	 * @param message
	 *            the other objects to be placed in the message area
	 * @param title
	 *            the title string for the dialog
	 * @param optionType
	 *            an int designating the options available on the dialog: <code>
	 *                YES_NO_OPTION</code>, <code>YES_NO_CANCEL_OPTION</code>, or <code>OK_CANCEL_OPTION</code>
	 * @param messageType
	 *            an int designating the options available on the dialog:
	 *            <code>ERROR_MESSAGE</code>, <code>INFORMATION_MESSAGE</code>,
	 *            <code>WARNING_MESSAGE</code>, <code>QUESTION_MESSAGE</code>,
	 *            or <code>PLAIN_MESSAGE</code>
	 * @param newIcon
	 * @param options
	 *            an array of objects indicating the possible choices the user
	 *            can make; if the objects are components, they are rendered
	 *            properly; non-Strings and non-Components are rendered using
	 *            their <code>toString</code> methods; to display an icon in the
	 *            dialog, the object will probably be an ImageIcon.
	 * @param initialValue
	 *            the object that represents the default selection for the
	 *            dialog; only meaningful if you provide an array of option
	 *            objects
	 * @return an integer indicating the option chosen by the user
	 */
	protected static int showOptionDialog(Component parentComponent, Object message, String title,
			int optionType, int messageType, CIcon newIcon, Object[] options, Object initialValue) {
		return GUIFactory.createOptionPane().showOptionDialog(parentComponent, message, title,
				optionType, messageType, newIcon, options, initialValue);
	}
	
	/**
	 * Wrap method for showOptionDialog. It uses the performer's graphic source
	 * as parent.
	 * 
	 * @param message
	 *            the other objects to be placed in the message area
	 * @param title
	 *            the title string for the dialog
	 * @param optionType
	 *            an int designating the options available on the dialog: <code>
	 *                YES_NO_OPTION</code>, <code>YES_NO_CANCEL_OPTION</code>, or <code>OK_CANCEL_OPTION</code>
	 * @param messageType
	 *            an int designating the options available on the dialog:
	 *            <code>ERROR_MESSAGE</code>, <code>INFORMATION_MESSAGE</code>,
	 *            <code>WARNING_MESSAGE</code>, <code>QUESTION_MESSAGE</code>,
	 *            or <code>PLAIN_MESSAGE</code>
	 * @param newIcon
	 * @param options
	 *            an array of objects indicating the possible choices the user
	 *            can make; if the objects are components, they are rendered
	 *            properly; non-Strings and non-Components are rendered using
	 *            their <code>toString</code> methods; to display an icon in the
	 *            dialog, the object will probably be an ImageIcon.
	 * @param initialValue
	 *            the object that represents the default selection for the
	 *            dialog; only meaningful if you provide an array of option
	 *            objects
	 * @return an integer indicating the option chosen by the user
	 */
	protected int showOptionDialog(Object message, String title, int optionType, int messageType,
			CIcon newIcon, Object[] options, Object initialValue) {
		
		return showOptionDialog(getPerformersGraphicSource(), message, title, optionType,
				messageType, newIcon, options, initialValue);
		
	}
	
}
